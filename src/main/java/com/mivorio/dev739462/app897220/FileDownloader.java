/*
 * Runs every download request on one background thread, while the main thread only counts requests
 * and records cancels, so a cancel can arrive while a download is running. The pending counter and
 * the cancel-time map are the state the two threads share: onStartCommand increments the counter
 * before queuing, and the worker decrements it after download returns, stopping the service at
 * zero. download checks for a cancel before connecting and again after each read. Every outcome
 * goes out as a local broadcast built by result, which copies the request's extras.
 */
package com.mivorio.dev739462.app897220;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a URL (FROM_URI) over HTTP into a file (TO_PATH), one request at a time, sending
 * the ACCEPT_HEADER and refusing the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the request's extras. A download that does not end as DOWNLOADED leaves no file. The CANCEL
 * action cancels the downloads of FROM_URI requested up to its TIMESTAMP. An existing file is
 * always written over: the service itself skips files it already holds.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.mivorio.dev739462.app897220.extra.";

    private static final String BROADCAST = "com.mivorio.dev739462.app897220.FileDownloader.broadcast.";

    /**
     * A single thread runs the queued downloads in the order they arrive, so at most one file is
     * being written at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The requests not finished yet.
     */
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * For each cancelled URI, the time of the latest cancel.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Written on the main thread and read by the worker, so the worker's stopSelf call names the
     * newest start id; volatile makes that write visible across threads.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A cancel is only recorded, not run on the worker, so it takes effect at the next check
        // in download, even in the middle of a transfer.
        if ("com.mivorio.dev739462.app897220.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            // With nothing queued or running, no worker will call stopSelf, so the cancel request
            // stops the service itself.
            if (pending.get() == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted before queuing, so a worker that finishes meanwhile cannot see zero while
            // this request is still waiting.
            pending.incrementAndGet();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Only the worker that brings the count to zero stops the service; with three
                    // requests queued, the decrements give 2, then 1, and only the third reaches
                    // 0.
                    if (pending.decrementAndGet() == 0) {
                        stopSelf(lastStartId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel applies to requests stamped no later than it: a cancel stamped 200 stops
        // requests stamped 150 or 200, but not one stamped 250. A request without a timestamp
        // reads as 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private void download(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            if (isCancelled(request)) {
                broadcast("CANCELLED", request);
                return;
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any final status other than 200 ends as ERROR, with the code and message as the
            // error text.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Matching is by prefix, so a refused entry "text/" rules out "text/html;
                    // charset=utf-8".
                    if (type.startsWith(refused)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1 while PROGRESS_BYTES counts up.
            long total = connection.getContentLength();

            broadcast("DOWNLOADING", request);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so a cancel leaves at most one
                    // buffer read but not written.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // One PROGRESS broadcast goes out per read of up to 16384 bytes, so a
                    // 40000-byte body gives at least three.
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelled) {
                // The partial file is removed only after try-with-resources has closed both
                // streams.
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException ex) {
            // Also removes any partly written file when connecting, reading or writing throws.
            file.delete();
            Intent error = result("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String action, Intent request) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get FROM_URI, TO_PATH and TIMESTAMP
        // back to match the result to their request.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }
}
