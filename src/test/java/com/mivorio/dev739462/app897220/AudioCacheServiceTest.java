/*
 * Exercises AudioCacheService only through its intents and local broadcasts. setUp starts a
 * loopback HttpServer whose base URL the tests download from, gets the service from a SystemHost,
 * and records every cache broadcast in a list that received(), receivedStatus() and actions()
 * search. start() sends an action intent and runs the host; await() then keeps running the host
 * and polling a condition for up to 10 s, since downloads finish off the main thread. The release
 * latch holds slow.mp3 halfway, and tearDown counts it down so no server thread stays blocked.
 */
package com.mivorio.dev739462.app897220;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache's jobs through AudioCacheService's intents, with a loopback HTTP server
 * serving the audio and SystemHost handing the started intents to the cache's services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for intent extras, and for the cache's actions ("action.") and broadcasts
     * ("broadcast.").
     */
    private static final String EXTRA = "com.mivorio.dev739462.app897220.extra.";
    private static final String CACHE = "com.mivorio.dev739462.app897220.AudioCache.";
    /**
     * Audio bodies are SIZE zero bytes; progress maximum and file length are checked against it.
     */
    private static final int SIZE = 40000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * With a count of one, a single countDown frees every waiting slow.mp3 response, and later
     * calls do nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private SystemHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> serve(exchange));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        host = new SystemHost();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these eight broadcast actions are recorded; any other broadcast is never seen by
        // the tests.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "STATUS_CHANGE",
                "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // With this category in the filter, broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in arrival order, which actions() and the order check in the download test
                // rely on.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any slow.mp3 handler still waiting, so stopping the server does not leave a thread
        // blocked for up to 10 s.
        release.countDown();
        server.stop(0);
    }

    /**
     * track.mp3: audio; slow.mp3: audio whose second half waits for {@link #release};
     * page.mp3: an HTML page; anything else: 404.
     */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        boolean audio = path.equals("/track.mp3") || path.equals("/slow.mp3");
        if (!audio && !path.equals("/page.mp3")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Audio paths get SIZE bytes as audio/mpeg; page.mp3 gets HTML as text/html, which the
        // failure test expects the cache to reject with that content type in its message.
        byte[] body = audio ? new byte[SIZE] : "<html><body>Not audio</body></html>".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // slow.mp3 sends and flushes the first 20000 bytes, then waits up to 10 s for release
            // before the rest, leaving a partial file the tests can watch.
            if (path.equals("/slow.mp3")) {
                out.write(body, 0, SIZE / 2);
                out.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // Interrupted, the handler returns without the second half, so the response
                    // ends short.
                    return;
                }
                out.write(body, SIZE / 2, SIZE / 2);
            } else {
                out.write(body);
            }
        }
    }

    /** Starts the cache service as the screens do. */
    private void start(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) throws Exception {
        // An explicit component with action DOWNLOAD or DELETE; the extras carry the URL and the
        // autoplay flag and PendingIntent, null when unused.
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        app.startService(intent);
        host.run();
    }

    /** Plays the system (started intents, main looper) until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and runs the host each round so started intents and main-looper work
        // keep moving; on timeout the failure lists the broadcasts seen.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            host.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out; broadcasts: " + actions());
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            // The first match in arrival order, or null when none came.
            if (intent.getAction().equals(CACHE + "broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private boolean receivedStatus(String state) {
        for (Intent intent : broadcasts) {
            // STATUS_CHANGE broadcasts carry the state name in the STATUS extra, e.g. "CANCELLED".
            if (intent.getAction().endsWith("STATUS_CHANGE") && state.equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                return true;
            }
        }
        return false;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the text after the last dot, e.g. "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Notification downloadNotice() {
        // Looked up by the download notification's id; null once the notice is gone.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndAutoplaysOnce() throws Exception {
        final int[] autoplays = {0};
        // Counts deliveries of the autoplay PendingIntent so the test can check it fires exactly
        // once.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplays[0]++;
            }
        }, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent("test.AUTOPLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        String url = base + "slow.mp3";

        start("DOWNLOAD", url, true, autoplay);
        // A progress above zero means the first half of slow.mp3 has arrived while the rest is
        // held back.
        await(() -> downloadNotice() != null && downloadNotice().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(SIZE, downloadNotice().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // While the download runs, the service must still be in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        // An index file set while the download runs takes the download over.
        service.setCurrentFile("index.dat");
        // Released only after setCurrentFile, so the file switch happens in the middle of the
        // download.
        release.countDown();
        await(() -> received("DOWNLOADED") != null);

        // DOWNLOADING must come before DOWNLOADED in arrival order.
        assertTrue(actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        String path = received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getCachePath(url), path);
        assertEquals(SIZE, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.isInCache(url));
        // On completion the service must leave the foreground and remove its notice.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotice());
        assertEquals(1, autoplays[0]);

        // Asked again, the file is already there: no new download, no foreground notice.
        start("DOWNLOAD", url, false, null);
        // The repeat request gets ALREADY_IN_CACHE with the same path; autoplay is false here, so
        // the count stays at one.
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, autoplays[0]);
    }

    @Test
    public void failedDownloadBroadcastsTheErrorMessageAndLeavesNoFile() throws Exception {
        // Each case pairs a file with text its error message must contain: the 404 status or the
        // HTML content type.
        String[][] cases = {{"missing.mp3", "404"}, {"page.mp3", "text/html"}};
        for (String[] failure : cases) {
            // Clearing between cases stops received("ERROR") from finding the previous case's
            // broadcast.
            broadcasts.clear();
            String url = base + failure[0];
            start("DOWNLOAD", url, false, null);
            await(() -> received("ERROR") != null);

            String message = received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(failure[1]));
            // After a failure no file may remain at the cache path.
            assertFalse(new File(service.getCachePath(url)).exists());
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isInCache(url));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelAndDeleteRemoveTheFileAndBroadcastTheResult() throws Exception {
        // Cancel a download that is under way.
        String slow = base + "slow.mp3";
        start("DOWNLOAD", slow, false, null);
        // The cache path is known before the download ends, so the partial file can be watched.
        final File partial = new File(service.getCachePath(slow));
        // Waits for the DOWNLOADING state and some bytes on disk, i.e. the held first half.
        await(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING && partial.length() > 0);
        service.cancelDownload(slow);
        host.run();
        // Released after the cancel; the test then expects the CANCELLED status and the partial
        // file removed.
        release.countDown();
        await(() -> receivedStatus("CANCELLED"));
        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Delete a downloaded file while there is no network.
        String url = base + "track.mp3";
        start("DOWNLOAD", url, false, null);
        await(() -> received("DOWNLOADED") != null);
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());
        // With no active network, the delete below must still succeed and the following download
        // must be refused.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        start("DELETE", url, false, null);
        await(() -> received("DELETED") != null);
        assertEquals(url, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // After a delete the item returns to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);

        // Without network a new download is refused and raises no foreground notice.
        start("DOWNLOAD", base + "other.mp3", false, null);
        // isLoaded stays false for the refused URL.
        assertFalse(service.isLoaded(base + "other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedIndexIsLoadedBackByANewServiceInstance() throws Exception {
        String url = base + "track.mp3";
        // With an index file set before the download, the service saves its index and broadcasts
        // SAVED.
        service.setCurrentFile("audio_cache.dat");
        start("DOWNLOAD", url, false, null);
        await(() -> received("SAVED") != null);
        String path = service.getCachePath(url);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new instance, with nothing of the index left in memory.
        service.onDestroy();
        // Together with onDestroy, this is how the test ensures nothing of the index is kept in
        // memory, so the second instance has to read it from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // Before a file is set, the new instance knows nothing of the URL.
        assertFalse(second.isInCache(url));

        second.setCurrentFile("audio_cache.dat");
        // LOADED comes once the index has been read back; path and state must then match what the
        // first instance saved.
        await(() -> received("LOADED") != null);
        assertTrue(second.isInCache(url));
        assertEquals(path, second.getCachePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(url).state);
        assertTrue(new File(path).exists());

        // Destroyed after switching files, the service is told nothing of the earlier file's index.
        second.setCurrentFile("other.dat");
        second.onDestroy();
        broadcasts.clear();
        // A state change in the earlier file's cache after the switch and destroy; running the
        // host lets any resulting broadcast arrive, and none may report READY.
        AudioCacheService.getCache("audio_cache.dat").setState(url, CacheItem.CacheState.READY);
        host.run();
        assertFalse(receivedStatus("READY"));
    }
}
