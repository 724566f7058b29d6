/*
 * Checks the two playlist manager services through the intents the screens send them: SAVE, LOAD,
 * EXPAND and CANCEL. The run() helper clears the log, delivers one intent, idles the main looper
 * so the posted broadcasts arrive, and returns a result such as "[PLAYLIST_SAVED] SAVED". Each
 * manager's static current playlist is the shared state here: SAVE writes it, and LOAD and EXPAND
 * replace it. The feed server answers every path with the same text, or with 404 when that text is
 * null. A pair of latches can hold a request open, so a CANCEL can arrive while a fetch is in
 * progress.
 */
package com.mivorio.dev739462.app897220;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers' jobs, driven as the screens drive them: an intent in, local broadcasts,
 * the manager's status and its current playlist out. Feeds come from a loopback HTTP server that
 * the test sets as the HTTP proxy, so Audio469045's own feed URL reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.mivorio.dev739462.app897220.";
    /**
     * Prefix of the managers' extra names, shared by both screens.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The first item has every field, while the second has only a title and an enclosure, so the
     * parser's handling of absent fields is covered too.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Mivorio Podcast</title><description>Weekly</description><itunes:author>Mivorio</itunes:author>"
            + "<item><title>Ep 1</title><description>First</description><pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://podcast.example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://podcast.example.com/2.mp3\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private SystemHost host;
    private HttpServer server;
    /**
     * Volatile because the server thread reads it; null makes every request answer 404 with no
     * body.
     */
    private volatile String feed = FEED;
    /**
     * When set, each request counts it down and then waits on release, so the test knows a fetch
     * is in progress.
     */
    private volatile CountDownLatch requested;
    /**
     * A one-count latch stays open once released, so after the first release or tearDown no
     * request blocks again.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        // Port 0 takes any free port on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (requested != null) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = feed == null ? new byte[0] : feed.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body; with 200 the exact byte count is
            // sent.
            exchange.sendResponseHeaders(feed == null ? 404 : 200, feed == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Plain HTTP requests go through this proxy whatever their host, so the feed URL in the
        // app's arrays lands here; these JVM-wide properties are cleared in tearDown.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        // One filter takes all five broadcasts of both managers, so a manager that broadcasts
        // under the wrong screen's name would still show up.
        for (String screen : new String[]{"Audio468944", "Audio469045"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the last dot-separated part of the action is logged, e.g. PLAYLIST_SAVED.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any request still waiting, so stopping the server is not held up.
        release.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Intent intent(String screen, String action, String fileName) throws Exception {
        // The manager class is found by name from the screen prefix, and the intent is made
        // explicit to it.
        Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Hands the intent to its manager and returns the broadcasts it sent and the status it left. */
    private String run(Intent intent) throws Exception {
        broadcasts.clear();
        host.deliver(intent);
        // The manager's local broadcasts are posted to the main looper, so they only reach the
        // receiver once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the status of whichever manager the action names.
        boolean a44 = intent.getAction().contains("Audio468944");
        return broadcasts + " " + (a44 ? Audio468944_PlaylistManager.readStatus(app) : Audio469045_PlaylistManager.readStatus(app));
    }

    private Intent expandIntent(String fileName) throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.name = "Audio469045/playlist_897220_739462_469045";
        // EXPAND expands into the manager's current playlist, so a fresh, empty one named like the
        // screen's own is set on each call; with none set, expansion fails.
        Audio469045_PlaylistManager.setCurrentPlaylist(e.build());
        return intent("Audio469045", "EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio469045_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio469045_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio469045_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio469045_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String uris(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            // Each track is written as TYPE:uri, separated by spaces.
            s.append(p.get(i).type).append(':').append(p.get(i).uri).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.name = "Audio468944/playlist_897220_739462_468944";
        Audio468944_PlaylistManager.setCurrentPlaylist(e.loadResources(app, R.array.Audio468944_track_files,
                R.array.Audio468944_track_titles, R.array.Audio468944_track_descriptions, R.array.Audio468944_track_types).build());
        assertEquals("[PLAYLIST_SAVED] SAVED", run(intent("Audio468944", "SAVE", "a.json")));
        assertTrue(new File(app.getFilesDir(), "a.json").isFile());
        // An empty file name makes SAVE fail with ERROR_SAVING.
        assertEquals("[ERROR] ERROR_SAVING", run(intent("Audio468944", "SAVE", "")));
    }

    @Test
    public void loadReadsASavedPlaylistUnlessStaleOrMissing() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio468944/list", "Tones");
        e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        e.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The arrays are files, titles, descriptions and types, in that order; the lower-case
        // types still give ASSET tracks.
        Playlist saved = e.expand(new String[]{"b.mp3", "a.mp3"}, new String[]{"B", "A"}, new String[]{"", ""},
                new String[]{"asset", "asset"}).build();
        Audio468944_PlaylistManager.setCurrentPlaylist(saved);
        run(intent("Audio468944", "SAVE", "t.json"));
        // Clearing the current playlist shows that the loaded one comes from the file.
        Audio468944_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("[PLAYLIST_LOADED] FRESH", run(Audio468944_PlaylistManager.createLoadIntent(app, "t.json")));
        Playlist loaded = Audio468944_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.contentEquals(saved));
        // The folder is the part of the name before the slash, the modes come back as saved, and B
        // is still first.
        assertEquals("Tones Audio468944 SHUFFLE ONE_TRACK B",
                loaded.title + " " + loaded.folder + " " + loaded.shuffleMode + " " + loaded.repeatMode + " " + loaded.get(0).title);

        File file = new File(app.getFilesDir(), "t.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days; with a one-day MAX_AGE (86400000 ms) the load
        // reports STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", run(intent("Audio468944", "LOAD", "t.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // A missing file reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", run(intent("Audio468944", "LOAD", "none.json")));
    }

    @Test
    public void expandBuildsFromTheArraysAndFeeds() throws Exception {
        String stream = "LIVE_STREAM:http://radio.example.com:8000/";
        // The expansion is followed by a save, because the intent asks for one and names p.json.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", run(expandIntent("p.json")));
        Playlist p = Audio469045_PlaylistManager.getCurrentPlaylist();
        // The feed's two episodes appear as REMOTE_FILE tracks taken from their enclosures, after
        // the asset and the live stream.
        assertEquals("ASSET:station_id.mp3 " + stream + " REMOTE_FILE:http://podcast.example.com/1.mp3 "
                + "REMOTE_FILE:http://podcast.example.com/2.mp3", uris(p));
        AudioItem asset = p.get(0);
        AudioItem episode = p.get(2);
        // Each episode takes its title and description from its item, its artist from the
        // channel's author, its album from the channel title and its year from pubDate; the
        // playlist takes the channel's description and author.
        assertEquals("Station ID|Ep 1|First|Mivorio|Mivorio Podcast|2025|Weekly|Mivorio",
                String.join("|", asset.title, episode.title, episode.description, episode.artist, episode.album,
                        episode.year, p.description, p.author));
        // The asset's description comes from the resource array, not from the feed.
        assertEquals(app.getResources().getStringArray(R.array.Audio469045_track_descriptions)[0], asset.description);

        // A play that waits for this playlist gets the expanded one.
        AudioService player = host.service(AudioService.class);
        // The load intent here is an expansion, so the service plays from the freshly expanded
        // playlist.
        host.deliver(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 2).putExtra(PKG + "extra.PLAYLIST_ID", p.id)
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expandIntent(""), PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        assertEquals(uris(p), uris(player.getPlaylist()));

        assertEquals("[PLAYLIST_LOADED] FRESH", run(Audio469045_PlaylistManager.createLoadIntent(app, "p.json")));
        assertTrue(Audio469045_PlaylistManager.getCurrentPlaylist().contentEquals(p));

        // With the feed answering 404 the expansion still succeeds, but without episodes.
        feed = null;
        assertEquals("[PLAYLIST_EXPANDED] EXPANDED", run(expandIntent("")));
        assertEquals("ASSET:station_id.mp3 " + stream, uris(Audio469045_PlaylistManager.getCurrentPlaylist()));

        Audio469045_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist to expand into, the manager reports ERROR_EXPANDING.
        assertEquals("[ERROR] ERROR_EXPANDING", run(intent("Audio469045", "EXPAND", "")));
    }

    @Test
    public void cancelStopsRunningExpansionAndLoad() throws Exception {
        // Armed before delivering, so the first feed request blocks.
        requested = new CountDownLatch(1);
        Intent expand = expandIntent("c.json");
        // Delivery runs on a worker thread because it waits on the blocked fetch.
        Thread worker = new Thread(() -> {
            try {
                host.deliver(expand);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        broadcasts.clear();
        worker.start();
        // Returns once the manager is inside the fetch.
        requested.await();
        Audio469045_PlaylistManager manager = host.service(Audio469045_PlaylistManager.class);
        // CANCEL goes straight to onStartCommand on this thread, because the host is still busy on
        // the worker.
        manager.onStartCommand(intent("Audio469045", "CANCEL", null), 0, 2);
        // Lets the fetch finish, so the manager sees the cancel after the fetch.
        release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR] CANCELLED_EXPANDING", broadcasts + " " + Audio469045_PlaylistManager.readStatus(app));
        // The cancelled expansion does not save c.json.
        assertTrue(!new File(app.getFilesDir(), "c.json").exists());

        // The cancel is still in effect, so this load reports CANCELLED_LOADING instead of
        // NOT_FOUND.
        assertEquals("[ERROR] CANCELLED_LOADING", run(Audio469045_PlaylistManager.createLoadIntent(app, "c.json")));

        // Cancelled before an expansion is handled: one error, and the status stays cancelled.
        assertEquals("[ERROR] CANCELLED_EXPANDING", run(expandIntent("")));
        // Cancels the other manager before it has handled any expansion.
        host.service(Audio468944_PlaylistManager.class).onStartCommand(intent("Audio468944", "CANCEL", null), 0, 2);
        Audio468944_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio468944/list", "Tones").build());
        assertEquals("[ERROR] CANCELLED_EXPANDING", run(intent("Audio468944", "EXPAND", "")));
    }
}
