/*
 * Drives AudioService through Robolectric the way the screens do, and checks two things: the local
 * broadcasts it sends and what its getters report. Each helper that acts on a screen ends with
 * host.run(), so the intents and binds it queued reach the service before any assertion. The
 * idle() helper moves the main looper's clock, and that clock is what lets each shadow player
 * prepare, play, fail and complete. The single receiver turns every broadcast into one string in
 * events, so a test compares a whole ordered sequence at once.
 */
package com.mivorio.dev739462.app897220;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs of {@link AudioService}, driven as the app drives it: a screen starts, binds
 * the service, and its rows and controls send the service's intents, which {@link SystemHost}
 * hands on. Every track is one second long and takes 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every broadcast action and extra name read here; it ends with a dot so suffixes
     * append directly.
     */
    private static final String PKG = "com.mivorio.dev739462.app897220.";
    private static final String STREAM = "http://radio.example.com:8000/";

    /**
     * Broadcast values in arrival order, mixed in one list: state names, positions as decimal
     * strings, now-playing texts and error messages.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadow of each MediaPlayer in creation order, so tests can count players and inspect the
     * first one's data source and state.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private SystemHost host;
    private AudioService service;
    private Activity screen;
    /**
     * Playback offset in ms at which new media raise an error; 0, the default, schedules none.
     */
    private int breakAt;

    @Before
    public void setUp() throws Exception {
        // The provider is asked once per data source, so setting breakAt mid-test only affects
        // tracks set up after that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1000, 100);
            if (breakAt > 0) {
                // Error what=1, extra=0 fires breakAt ms into playback, so a track can break while
                // playing, not only while preparing.
                info.scheduleErrorAtOffset(breakAt, 1, 0);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new SystemHost();
        // One service instance per test comes from the host, so every screen a test starts binds
        // this same object and its getters can be read directly.
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + b);
        }
        // Lets broadcasts that carry the default category still match; an intent with no
        // categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Chooses the extra by action suffix, testing STATE_CHANGED first;
                // POSITION_CHANGED yields an int, -1 when absent, and any other action falls
                // through to the error message.
                Object value = action.endsWith("STATE_CHANGED") ? intent.getStringExtra(PKG + "extra.STATE")
                        : action.endsWith("POSITION_CHANGED") ? intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1)
                        : action.endsWith("TEXT_CHANGED") ? intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
                // Positions are stored as text, which is why the seek test compares against "700".
                events.add(value.toString());
            }
        }, filter);
    }

    /** Starts the screen as the launcher does and lets it bind the service and load its playlist. */
    private void start(Class<? extends Activity> type) throws Exception {
        // setup() takes the activity through create, start, resume and visible, so whatever the
        // screen queues while starting is pending when this returns.
        screen = Robolectric.buildActivity(type).setup().get();
        // Delivers what the start queued, such as the bind and the playlist load.
        host.run();
        // Clears what the start produced, so each test sees only what follows its own action.
        events.clear();
    }

    /** Taps a row of the screen's list. */
    private void tapRow(int position) throws Exception {
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(position);
        host.run();
    }

    /** Clicks one of the screen's music controls, or its options menu's item. */
    private void click(int id) throws Exception {
        // Stop sits in the options menu rather than among the views, so it is clicked through the
        // activity shadow; every other id is looked up as a view.
        if (id == R.id.stop) {
            shadowOf(screen).clickMenuItem(id);
        } else {
            screen.findViewById(id).performClick();
        }
        host.run();
    }

    private void idle(int millis) {
        // Advances the main looper clock by millis and runs all that falls due, which is what
        // moves the shadow players forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsAnAssetFromThePlaylistFolder() throws Exception {
        start(Audio468944.class);
        tapRow(1);
        // Right after the tap only the title and Preparing have arrived, and position and duration
        // both read -1 until preparation ends.
        assertEquals("[C 523, Preparing]", events.toString());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        // 100 ms is exactly the prepare delay, so Playing arrives here.
        idle(100);
        assertEquals("[C 523, Preparing, Playing]", events.toString());
        int position = service.getCurrentPosition();
        idle(300);
        // Position follows the looper clock exactly: 300 ms of idle adds 300.
        assertEquals(position + 300, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        // Row 1 maps to playlist index 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playsALiveStreamFromItsUrl() throws Exception {
        start(Audio469045.class);
        tapRow(1);
        idle(100);
        assertEquals("[Mivorio Radio Live, Preparing, Playing]", events.toString());
        assertEquals(DataSource.toDataSource(STREAM), players.get(0).getDataSource());
    }

    @Test
    public void pauseThenPlayResumesAndStopReleases() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        idle(400);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        idle(300);
        // While paused the position does not move, even though 300 ms pass.
        assertEquals(paused, service.getCurrentPosition());
        click(R.id.play);
        // The screen's redraws may move the clock by a frame or two.
        assertTrue(service.getCurrentPosition() - paused < 50);
        // Pause and resume reuse the one player; no second MediaPlayer is created.
        assertEquals(1, players.size());
        click(R.id.stop);
        assertEquals("[A 440, Preparing, Playing, Paused, Playing, Stopped]", events.toString());
        // Stop releases the player, which puts its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void movesThroughThePlaylistByRepeatMode() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        // Next and previous work while the first track is still preparing.
        click(R.id.next);
        assertEquals("C 523", current());
        click(R.id.prev);
        assertEquals("A 440", current());

        // What follows the end of the track that plays (or prepares) now.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts the same track when it completes.
        assertEquals("[A 440, Preparing, Playing]", afterTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Row 2 is the last track, so its end shows whether the playlist wraps.
        tapRow(2);
        // ALL_TRACKS wraps from the last track back to index 0.
        assertEquals("[A 440, Preparing, Playing]", afterTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the wrapped-to track at index 0 is followed by the next one, C 523.
        assertEquals("[C 523, Preparing, Playing]", afterTheEnd());
        tapRow(2);
        // At the end of the last track with OFF, playback stops instead of wrapping.
        assertEquals("[Stopped]", afterTheEnd());
    }

    /** Lets the track that was just taken up play to its end and the next one start. */
    private String afterTheEnd() {
        // Finishes the 100 ms prepare first, so the cleared log holds only what the track's end
        // brings; 1150 ms then covers the rest of the 1000 ms track, the next 100 ms prepare and a
        // little slack.
        idle(100);
        events.clear();
        idle(1150);
        return events.toString();
    }

    @Test
    public void seekMovesThePlayer() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        idle(100);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service then ends
        // near 700 ms, so progress is taken as milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        idle(10);
        // The last broadcast is the position the seek reported.
        assertEquals("700", events.get(events.size() - 1));
        assertTrue(service.getCurrentPosition() - 700 < 50);
    }

    @Test
    public void aTrackThatFailsBroadcastsAnError() throws Exception {
        // Any player given this data source throws IOException when the source is set, so the live
        // stream fails right after Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException());
        start(Audio469045.class);
        tapRow(1);
        assertEquals("[Mivorio Radio Live, Preparing, Stopped, Unable to play Mivorio Radio Live]", events.toString());

        // The service goes on; a track that breaks while playing ends the same way.
        breakAt = 200;
        events.clear();
        tapRow(0);
        idle(400);
        // Within the 400 ms idle, prepare takes 100 ms and the error fires 200 ms into playback,
        // so the track stops while playing.
        assertEquals("[Station ID, Preparing, Playing, Stopped, Unable to play Station ID]", events.toString());
        assertEquals(1, service.retryCount);
    }

    @Test
    public void playsATrackOfAPlaylistItMustLoadFirst() throws Exception {
        start(Audio469045.class);
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app).loadResources(app, R.array.Audio468944_track_files,
                R.array.Audio468944_track_titles, R.array.Audio468944_track_descriptions, R.array.Audio468944_track_types);
        e.name = "Audio468944/playlist_897220_739462_468944";
        Playlist saved = e.build();
        // SAVE writes the manager's static current playlist, so that playlist has to be in place
        // before the SAVE intent is delivered.
        Audio468944_PlaylistManager.setCurrentPlaylist(saved);
        host.deliver(new Intent(PKG + "Audio468944.PlaylistManager.action.SAVE", null, app, Audio468944_PlaylistManager.class)
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", "Audio468944_playlist.json"));

        // The PLAY intent Audio468944 hands the cache service for "download and play", for a playlist the service lacks.
        Intent load = Audio468944_PlaylistManager.createLoadIntent(app, "Audio468944_playlist.json");
        // Asks for index 2 of a playlist the service does not hold and hands it a PendingIntent
        // for the load; the asserts check that the loaded playlist is adopted and index 2 is
        // prepared.
        host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 2)
                .putExtra(PKG + "extra.PLAYLIST_ID", saved.id)
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        // Only Preparing appears because nothing idles the looper, so the 100 ms prepare has not
        // run.
        assertEquals("[E 659, Preparing]", events.toString());
        assertTrue(saved.isSamePlaylist(service.getPlaylist()));
    }

    @Test
    public void anOngoingNotificationReopensTheScreen() throws Exception {
        // Audio469045's playlist is the one its manager expanded.
        for (Class<? extends Activity> type : List.of(Audio468944.class, Audio469045.class)) {
            start(type);
            tapRow(0);
            idle(100);
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // The saved Intent behind the notification names the screen's class and carries
            // fromNotification, so tapping it reopens that screen.
            Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(type.getName(), reopen.getComponent().getClassName());
            assertTrue(reopen.getBooleanExtra("fromNotification", false));
            click(R.id.stop);
            // Stopping playback also takes the service out of the foreground.
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }
}
