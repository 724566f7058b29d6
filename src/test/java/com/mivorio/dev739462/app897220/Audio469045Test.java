/*
 * Runs every Audio468944Test test on Audio469045 by overriding the screen hooks, and adds two
 * tests of its own. setUp starts a loopback HttpServer and points http.proxyHost and
 * http.proxyPort at it before super.setUp starts the screen, so any plain-HTTP feed request the
 * screen makes reaches it; tearDown clears the properties and stops the server. The handler builds
 * its RSS body from the episodes field on every request, so a test can change the feed before it
 * triggers a refresh.
 */
package com.mivorio.dev739462.app897220;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the screen Audio469045 (an asset, a live stream and a podcast feed): the jobs of
 * {@link Audio468944Test} on this screen, playing the live stream, and the refresh of its expandable
 * playlist. The feed comes from a loopback HTTP server set as the HTTP proxy, so the screen's own feed
 * URL reaches it.
 */
public class Audio469045Test extends Audio468944Test {

    private HttpServer server;

    /**
     * Volatile because the server's handler thread reads it while the test thread may replace it;
     * the first two episodes match startView().
     */
    private volatile String episodes = episode(1) + episode(2);

    private static String episode(int n) {
        // Each item has the title "Ep n" and an enclosure URL, e.g. episode(3) gives "Ep 3".
        return "<item><title>Ep " + n + "</title><enclosure url=\"http://podcast.example.com/" + n + ".mp3\"/></item>";
    }

    @Override
    protected Class<? extends MivorioActivity> screenClass() {
        return Audio469045.class;
    }

    @Override
    protected String startView() {
        // The inherited playRow() of 1 selects the live stream, whose share text adds the stream
        // URL.
        return "Radio and Podcasts: Station ID | Mivorio Radio Live | Ep 1 | Ep 2";
    }

    @Override
    protected String playRowShare() {
        return "Listening to Mivorio Radio Live http://radio.example.com:8000/";
    }

    @Override
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for http.proxyPort.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same channel, so whatever feed URL the screen requests returns
            // this feed.
            byte[] body = ("<rss><channel><title>Mivorio Podcast</title>" + episodes + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The proxy must be set before this call, because it starts the screen.
        super.setUp();
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps later tests from routing HTTP to the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void homeGoesUpToTheParentScreen() throws Exception {
        menu(android.R.id.home);
        // Up navigation must start Audio468944 and finish this screen.
        assertEquals(Audio468944.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshExpandsThroughTheManagerAndStopSavesThePlaylist() throws Exception {
        // A third episode added before the refresh lets the rows show that the feed was fetched
        // again.
        episodes = episode(1) + episode(2) + episode(3);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Clicked without host.run(), so the EXPAND intent stays queued and the in-progress state
        // can be checked.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.action.EXPAND", expand.getAction());
        // While the refresh runs, the item shows a ProgressBar; once the expansion is delivered,
        // the action view must be cleared.
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        host.deliver(expand);
        host.run();
        assertEquals("Station ID | Mivorio Radio Live | Ep 1 | Ep 2 | Ep 3", rows());
        assertNull(refresh.getActionView());

        // Deleting the file first means that finding it afterwards can only come from the SAVE
        // sent on stop.
        new File(app.getFilesDir(), "Audio469045_playlist.json").delete();
        controller.pause().stop();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.action.SAVE", save.getAction());
        host.deliver(save);
        assertTrue(new File(app.getFilesDir(), "Audio469045_playlist.json").isFile());
    }
}
