/*
 * Checks the track-info dialog that a row's context menu opens in Audio468944 and Audio469045:
 * tags read through Robolectric's MediaMetadataRetriever shadow, a live stream's status page
 * fetched from a local HttpServer, and the screen fields currentTask, pendingTask, pendingItem,
 * lastBadUrl and showingTrackInfo. Its static helpers are shared with RingtoneTest: open puts a
 * fresh SystemHost into the static host before starting a screen and runs it so the playlist
 * loads, while item, menuItem and choose act on rows of the screen's RecyclerView. A look-up runs
 * as an AsyncTask; finish waits for it and then idles the main looper so its outcome reaches the
 * dialog.
 */
package com.mivorio.dev739462.app897220;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's context menu, in both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Static so RingtoneTest can reach it; each open replaces it, so it holds the services of the
     * screen opened last.
     */
    static SystemHost host;

    private HttpServer server;

    /**
     * Counts requests the server answered, to show that a remembered bad URL is not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();

    /**
     * Holds a waiting response until counted down by a test or by stopServer.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServer() {
        // Counting down first lets a handler blocked in await return before the server is stopped.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a screen and loads its playlist. */
    static <T extends Activity> T open(Class<T> type) throws Exception {
        // A new host per screen, so no service state from an earlier test is reused.
        host = new SystemHost();
        T screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    /** The screen's track at a row. */
    static AudioItem item(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Opens a row's context menu (as a long press does) and returns its item with the given title. */
    static MenuItem menuItem(Activity screen, int row, int titleId) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The framework's context menu, filled by the row view's createContextMenu as a long press
        // would. Rows are children of the RecyclerView's first child, and row counts from 0 within
        // it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ViewGroup) list.getChildAt(0)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by displayed title, so menu item ids don't matter.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        fail("no menu item " + screen.getString(titleId));
        // Not reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    /** Picks an item of a row's context menu. */
    static void choose(Activity screen, int row, int titleId) {
        screen.onContextItemSelected(menuItem(screen, row, titleId));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a look-up to end and shows its outcome. */
    private static void finish(TrackInfoTask task) throws Exception {
        ((AsyncTask<?, ?, ?>) task).get(10, SECONDS);
        // get blocks until the background work ends, throwing after 10 seconds. onPostExecute is
        // posted to the main looper, so idle is needed to run it.
        idle();
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static int visibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    /** Serves a status page at /7.html (after {@link #release} when asked to wait); returns the server's URL. */
    private String serve(String page, boolean wait) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                if (wait) {
                    // The await's result is ignored: after 10 seconds the page is answered anyway.
                    release.await(10, SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(UTF_8);
            // Only /7.html gets 200; any other path gets 404 with the same body. The URL returned
            // ends at "/", so the client must ask for /7.html.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void assetTagsFillTheDialogAndEmptyHeadingsAreHidden() throws Exception {
        // The media framework (here Robolectric's) reads the tags the asset holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns a descriptor into the key "asset@" plus its offset, so the key built
        // here equals the one made when the screen opens the same asset, and the tags added below
        // are found.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio468944/tone_a440.mp3");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning Forks");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Audio468944 screen = open(Audio468944.class);

        choose(screen, 0, R.string.audio_context_menu_track_info);
        finish(screen.currentTask);

        assertEquals("A 440", text(R.id.title_text));
        assertEquals("Mivorio Tones", text(R.id.artist_text));
        assertEquals("Tuning Forks", text(R.id.album_text));
        assertEquals("2016", text(R.id.year_text));
        assertEquals("Concert pitch, one second.", text(R.id.description_text));
        assertEquals(View.VISIBLE, visibility(R.id.year_heading));
        // The status-page heading is hidden for a track that is not a live stream.
        assertEquals(View.GONE, visibility(R.id.shoutcast_heading));
        // Both fields are cleared once the outcome is shown.
        assertNull(screen.currentTask);
        assertNull(screen.pendingItem);
    }

    @Test
    public void remoteFileTagsAreReadThroughItsUrl() throws Exception {
        Audio469045 screen = open(Audio469045.class);
        AudioItem track = item(screen, 1);
        track.type = AudioItem.TrackType.REMOTE_FILE;
        // The shadow looks tags up by this URL string, so no server is started for it.
        track.uri = "http://127.0.0.1:9/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        choose(screen, 1, R.string.audio_context_menu_track_info);
        // This screen keeps its look-up in pendingTask; Audio468944 keeps it in currentTask.
        finish(screen.pendingTask);

        assertEquals("Mivorio Radio Live", text(R.id.title_text));
        assertEquals("Host", text(R.id.artist_text));
        assertEquals("2019", text(R.id.year_text));
        // No album tag was added, so its heading is hidden.
        assertEquals(View.GONE, visibility(R.id.album_heading));
        assertEquals("The live stream.", text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        Audio469045 screen = open(Audio469045.class);
        // The expected text below maps the fields: 3 and 2 to current listeners, 10 to peak, 100
        // to max and 128 to bitrate, while "Artist - Song, Live", which follows the sixth comma,
        // is kept whole with its own comma.
        item(screen, 1).uri = serve("<html><body>3,1,10,100,2,128,Artist - Song, Live</body></html>", false);

        choose(screen, 1, R.string.audio_context_menu_track_info);
        finish(screen.pendingTask);

        String n = System.getProperty("line.separator");
        assertEquals("Mivorio Radio Live" + n + n + "Artist - Song, Live", text(R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + n
                + screen.getString(R.string.metadata_current_listeners, 3, 2) + n
                + screen.getString(R.string.metadata_peak_listeners, 10) + n
                + screen.getString(R.string.metadata_max_listeners, 100) + n
                + screen.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
        assertEquals("The live stream.", text(R.id.description_text));
    }

    @Test
    public void badStatusPageIsRememberedAndUnreachableOneIsNot() throws Exception {
        Audio468944 screen = open(Audio468944.class);
        AudioItem track = item(screen, 0);
        // Turned into a live stream so that the status-page path runs in Audio468944 too.
        track.type = AudioItem.TrackType.LIVE_STREAM;
        String url = serve("<html><body>Not a status page</body></html>", false);
        track.uri = url;

        choose(screen, 0, R.string.audio_context_menu_track_info);
        finish(screen.currentTask);
        assertEquals("A 440", text(R.id.title_text));
        assertEquals("Concert pitch, one second.", text(R.id.description_text));
        assertEquals(View.GONE, visibility(R.id.shoutcast_heading));
        // A page without status fields is remembered as bad.
        assertEquals(url, screen.lastBadUrl);

        // Asked again: the dialog comes without a look-up.
        screen.removeDialog(2);
        // removeDialog(2) drops the dialog kept for id 2, so choosing again builds it afresh; hits
        // stays 1, so no request was made.
        choose(screen, 0, R.string.audio_context_menu_track_info);
        idle();
        assertNull(screen.currentTask);
        assertEquals(1, hits.get());
        assertEquals("A 440", text(R.id.title_text));

        // A page that can't be reached (I/O error) may work later: not remembered.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket is closed once the try block ends, so connecting to its port gives an I/O
            // error.
            track.uri = "http://127.0.0.1:" + closed.getLocalPort();
        }
        screen.removeDialog(2);
        choose(screen, 0, R.string.audio_context_menu_track_info);
        finish(screen.currentTask);
        assertEquals("A 440", text(R.id.title_text));
        assertEquals("Concert pitch, one second.", text(R.id.description_text));
        // Still the earlier URL: the unreachable one did not replace it.
        assertEquals(url, screen.lastBadUrl);
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemsOwnText() throws Exception {
        Audio468944 screen = open(Audio468944.class);
        // An asset that can't be opened gives the dialog at once from the item's own text, with no
        // task, so idle is enough.
        item(screen, 1).uri = "missing.mp3";

        choose(screen, 1, R.string.audio_context_menu_track_info);
        idle();

        assertEquals("C 523", text(R.id.title_text));
        assertEquals("Middle C, one second.", text(R.id.description_text));
        assertEquals(View.GONE, visibility(R.id.artist_heading));
        assertNull(screen.currentTask);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio469045 screen = open(Audio469045.class);
        // wait is true, so the response is held until release.
        item(screen, 1).uri = serve("1,1,1,1,1,1,Song", true);

        choose(screen, 1, R.string.audio_context_menu_track_info);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancelling the progress dialog cancels the task and clears pendingTask.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);

        // Lets the held request end; the loop then waits up to 500 × 10 ms, 5 seconds, for the
        // task to finish.
        release.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled look-up shows no dialog: the latest dialog is still the progress one.
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
