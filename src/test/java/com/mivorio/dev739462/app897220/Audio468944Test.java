/*
 * Drives the screen end to end under Robolectric, acting as a user and reading only what the
 * screen shows. setUp gives every MediaPlayer a 65 s track that takes 100 ms to prepare, creates
 * the SystemHost and the AudioService it runs, then starts the screen. Each helper that acts
 * (start, click, menu, tapRow) ends with host.run(), so the system's side is settled before the
 * test reads anything. rows(), controls(), text() and shared() turn views into short strings to
 * compare. Subclasses override screenClass, startView, playRow and playRowShare to run the same
 * tests on another screen.
 */
package com.mivorio.dev739462.app897220;

import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the screen Audio468944, done as a user does them: the screen starts as the launcher
 * starts it, {@link SystemHost} plays the system's part, and the test taps rows, buttons and menu
 * items and reads what the screen shows. Every track lasts 65 s and takes 100 ms to prepare.
 * {@link Audio469045Test} runs the same jobs on the other screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio468944Test {

    /**
     * Shared with subclasses; the tests inspect the activities, services and bound connections
     * recorded on the application.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected SystemHost host;
    protected AudioService service;
    /**
     * Kept so tests can recreate, pause, stop or destroy the screen; screen must be read again
     * from it after each recreate.
     */
    protected ActivityController<? extends MivorioActivity> controller;
    protected MivorioActivity screen;

    /** The screen under test. */
    protected Class<? extends MivorioActivity> screenClass() {
        return Audio468944.class;
    }

    /** The toolbar title and the rows the screen starts with. */
    protected String startView() {
        return "Tones: A 440 | C 523 | E 659";
    }

    /** The row the tests play. */
    protected int playRow() {
        return 1;
    }

    /** What sharing the played row says. */
    protected String playRowShare() {
        return "Listening to C 523";
    }

    @Before
    public void setUp() throws Exception {
        // A 65000 ms track gives 65 s in total, which m:ss shows as "1:05" (65 / 60 = 1, 65 % 60 =
        // 5); the 100 ms preparation is why tests idle(100) after tapping a row.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 100));
        host = new SystemHost();
        // The test takes the service instance from the host so it can query it directly
        // (getCurrentItem, isPaused, getCurrentPosition) alongside the screen.
        service = host.service(AudioService.class);
        start();
    }

    /** Starts the screen as the launcher does and lets the system deliver what it asked for. */
    protected void start() throws Exception {
        // setup() takes the activity through create, start and resume to a visible state, as a
        // launch does.
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        // Without this run, whatever the screen asked the system for during start, such as its
        // service connection, would not yet be delivered when the assertions run.
        host.run();
    }

    protected void idle(int millis) {
        // Advances the main looper's clock by millis and runs the work due in that span, such as
        // the 100 ms preparation or the per-second position updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    protected void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    protected View row(int position) {
        // Rows are reached as children of the recycler's first child, so position counts the rows
        // that are laid out.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    protected void tapRow(int position) throws Exception {
        row(position).performClick();
        host.run();
    }

    /** The rows' titles; the current track's row is marked with "*". */
    protected String rows() {
        // Follows the same path as row(); each row adds its title, plus "*" when activated, joined
        // by " | ", e.g. "A 440 | C 523* | E 659".
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            s.append(i > 0 ? " | " : "").append(((TextView) row.findViewById(R.id.row_title)).getText())
                    .append(row.isActivated() ? "*" : "");
        }
        return s.toString();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The music controls: elapsed and total time, track title, and the button that shows. */
    protected String controls() {
        // Exactly one of pause and play must be visible, or the assertion fails, so the "[pause]"
        // or "[play]" marker also checks the other button.
        boolean pause = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        assertEquals(pause, screen.findViewById(R.id.play).getVisibility() != View.VISIBLE);
        // Idle, this reads "0:00 0:00 No track selected [play]"; once C 523 is prepared it reads
        // "0:00 1:05 C 523 [pause]".
        return text(R.id.time_current) + " " + text(R.id.time_total) + " " + text(R.id.track_title) + (pause ? " [pause]" : " [play]");
    }

    protected String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The text of the ACTION_SEND the screen started last. */
    protected String shared() {
        // getNextStartedActivity removes the intent it returns from the queue, so each share is
        // read exactly once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTitleTracksAndIdleControlsAndSurvivesRotation() throws Exception {
        // Joined as "title: rows" to match the form of startView().
        assertEquals(startView(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle() + ": " + rows());
        assertEquals("0:00 0:00 No track selected [play]", controls());

        // Stopped before the service connects, a screen lets go of its binding.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // No host.run() comes between start and stop, so the service has not connected when this
        // second screen stops.
        Robolectric.buildActivity(screenClass()).create().start().stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

        tapRow(playRow());
        idle(100);
        String playing = rows();
        // recreate stands in for a rotation; the new instance is read back and reconnected before
        // its rows and controls are compared.
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(playing, rows());
        // Elapsed time stays 0:00 because no time passes after preparation.
        assertEquals("0:00 1:05 " + title(playRow()) + " [pause]", controls());
    }

    @Test
    public void tapRowPlaysItAndTheControlsFollowTheService() throws Exception {
        int r = playRow();
        tapRow(r);
        // The service already holds the tapped row's item before any time is idled.
        assertEquals(title(r), service.getCurrentItem().title);
        idle(100);
        assertEquals("0:00 1:05 " + title(r) + " [pause]", controls());
        // One more second of looper time moves the elapsed display to 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        // The last space-separated token of controls() is the button marker.
        assertEquals("[play]", controls().substring(controls().lastIndexOf(' ') + 1));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("[pause]", controls().substring(controls().lastIndexOf(' ') + 1));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 30000 ms (fromUser true); 30 s shows as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(10);
        assertEquals("0:30", text(R.id.time_current));
        // The service position may be up to 50 ms off the seek target, since idle(10) lets some
        // playback time pass.
        assertTrue(Math.abs(service.getCurrentPosition() - 30000) < 50);

        // Next and prev must move both the service's item and the "*" marker between rows r and r
        // + 1.
        click(R.id.next);
        assertEquals(title(r + 1), service.getCurrentItem().title);
        assertTrue(rows().contains(title(r + 1) + "*"));
        click(R.id.prev);
        assertEquals(title(r), service.getCurrentItem().title);
        assertTrue(rows().contains(title(r) + "*"));
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhileTheServiceHasAnotherPlaylist() throws Exception {
        // Another screen's playlist is in the service: the buttons move only this screen's current track.
        service.setPlaylist(new Playlist.PlaylistExpander("Other/playlist", "Other").build());
        // The test expects two nexts from the start to mark row 1 and a prev to mark row 0, while
        // the service stays stopped.
        click(R.id.next);
        click(R.id.next);
        assertTrue(rows().contains(title(1) + "*"));
        click(R.id.prev);
        assertTrue(rows().contains(title(0) + "*"));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleShowToastsRepaintAndPersist() throws Exception {
        // Captured before any click, this is the filter of the off state, used to tell on from off
        // later.
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter shuffleOff = shuffle.getColorFilter();
        String order = rows();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // Up to 30 retries: each pair turns shuffle off and on again for a new order; the loop
        // stops once the rows differ.
        for (int i = 0; i < 30 && rows().equals(order); i++) {
            // A shuffle may keep the order: shuffle again.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        assertNotEquals(order, rows());
        String shown = title(0);
        // Tapping row 0 of the shuffled list must play the title shown there, so positions follow
        // the shuffled order.
        tapRow(0);
        assertEquals(shown, service.getCurrentItem().title);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        // Three clicks cycle through single, all and off; all and off share one icon, so only the
        // toasts tell them apart.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], repeatIcon());
        }

        // The menu items set the same modes as the indicator buttons, and the indicators must
        // repaint to match.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertNotEquals(shuffleOff, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // A full teardown and a fresh start check that both modes are restored, both to the
        // indicators and to the menu's checked items.
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // A PopupMenu supplies an empty Menu, so the screen's options-menu callbacks can be called
        // directly and the checked states read.
        PopupMenu popup = new PopupMenu(screen, screen.findViewById(R.id.toolbar));
        screen.onCreateOptionsMenu(popup.getMenu());
        screen.onPrepareOptionsMenu(popup.getMenu());
        assertTrue(popup.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(popup.getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    private int repeatIcon() {
        // Robolectric records the resource id a drawable was created from, which is compared with
        // the expected icon resources.
        return shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareSendsTheTrackOrTheAppName() throws Exception {
        // With nothing played, the share names the app.
        menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", shared());

        // The row fills a ContextMenuBuilder as a long press would; its header is the row title
        // and its last item must be Share.
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
        row(playRow()).createContextMenu(contextMenu);
        assertEquals(title(playRow()), contextMenu.getHeaderTitle().toString());
        MenuItem share = contextMenu.getItem(contextMenu.size() - 1);
        assertEquals("Share", share.getTitle().toString());
        // True means the screen handled the item; the share then names that row even though
        // nothing is playing.
        assertTrue(screen.onContextItemSelected(share));
        assertEquals(playRowShare(), shared());

        // Once the row is playing, the toolbar share gives the same text as the context-menu share
        // of that row.
        tapRow(playRow());
        idle(100);
        menu(R.id.share);
        assertEquals(playRowShare(), shared());
    }

    @Test
    public void stopStopsPlaybackAndGoToCurrentTrackShowsItsToast() throws Exception {
        tapRow(playRow());
        idle(100);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is empty, which leaves two spaces before "[play]", while the total
        // stays 1:05.
        assertEquals("0:00 1:05  [play]", controls());

        // With playback stopped there is no current track to go to, so only the toast appears.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
