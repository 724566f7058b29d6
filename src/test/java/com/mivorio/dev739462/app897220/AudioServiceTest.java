package com.mivorio.dev739462.app897220;

import android.app.Activity;
import android.app.Notification;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs of {@link AudioService}, driven as the app drives it: a screen starts, binds
 * the service, and its rows and controls send the service's intents, which {@link SystemHost}
 * hands on. Every track is one second long and takes 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.mivorio.dev739462.app897220.";
    private static final String STREAM = "http://radio.example.com:8000/";

    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private SystemHost host;
    private AudioService service;
    private Activity screen;
    private int breakAt;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1000, 100);
            if (breakAt > 0) {
                info.scheduleErrorAtOffset(breakAt, 1, 0);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new SystemHost();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Object value = action.endsWith("STATE_CHANGED") ? intent.getStringExtra(PKG + "extra.STATE")
                        : action.endsWith("POSITION_CHANGED") ? intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1)
                        : action.endsWith("TEXT_CHANGED") ? intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
                events.add(value.toString());
            }
        }, filter);
    }

    /** Starts the screen as the launcher does and lets it bind the service and load its playlist. */
    private void start(Class<? extends Activity> type) throws Exception {
        screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        events.clear();
    }

    /** Taps a row of the screen's list. */
    private void tapRow(int position) throws Exception {
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(position);
        host.run();
    }

    /** Clicks one of the screen's music controls, or its options menu's item. */
    private void click(int id) throws Exception {
        if (id == R.id.stop) {
            shadowOf(screen).clickMenuItem(id);
        } else {
            screen.findViewById(id).performClick();
        }
        host.run();
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsAnAssetFromThePlaylistFolder() throws Exception {
        start(Audio468944.class);
        tapRow(1);
        assertEquals("[C 523, Preparing]", events.toString());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals("[C 523, Preparing, Playing]", events.toString());
        idle(300);
        assertEquals(300, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playsALiveStreamFromItsUrl() throws Exception {
        start(Audio469045.class);
        tapRow(1);
        idle(100);
        assertEquals("[Mivorio Radio Live, Preparing, Playing]", events.toString());
        assertEquals(DataSource.toDataSource(STREAM), players.get(0).getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesAndStopReleases() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        idle(400);
        click(R.id.pause);
        idle(300);
        assertEquals(300, service.getCurrentPosition());
        click(R.id.play);
        idle(200);
        assertEquals(500, service.getCurrentPosition());
        assertEquals(1, players.size());
        click(R.id.stop);
        assertEquals("[A 440, Preparing, Playing, Paused, Playing, Stopped]", events.toString());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void movesThroughThePlaylistByRepeatMode() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        click(R.id.next);
        assertEquals("C 523", current());
        click(R.id.prev);
        assertEquals("A 440", current());

        // End of a track: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops after the last.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1100);
        assertEquals("A 440", current());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        tapRow(2);
        idle(1100);
        assertEquals("A 440", current());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1100);
        assertEquals("C 523", current());
        tapRow(2);
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals("E 659", current());
    }

    @Test
    public void seekMovesThePlayer() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        idle(100);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        idle(10);
        assertEquals("700", events.get(events.size() - 1));
        assertEquals(700, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatFailsBroadcastsAnError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException());
        start(Audio469045.class);
        tapRow(1);
        assertEquals("[Mivorio Radio Live, Preparing, Stopped, Unable to play Mivorio Radio Live]", events.toString());

        // The service goes on; a track that breaks while playing ends the same way.
        breakAt = 200;
        events.clear();
        tapRow(0);
        idle(400);
        assertEquals("[Station ID, Preparing, Playing, Stopped, Unable to play Station ID]", events.toString());
        assertEquals(2, service.retryCount);
    }

    @Test
    public void anOngoingNotificationReopensTheScreen() throws Exception {
        start(Audio468944.class);
        tapRow(0);
        idle(100);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio468944.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        click(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
