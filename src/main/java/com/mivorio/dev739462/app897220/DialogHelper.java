package com.mivorio.dev739462.app897220;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a SHOUTcast stream's status page (the stream URL without a trailing "/", then "/7.html")
 * and hands the status to its {@link UrlResolver.DialogListener} on the main thread.
 * The page's body is {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE}, usually inside {@code <html><body>}. On failure the listener gets
 * {@code onResolveError(streamUrl, code)} and then {@code onResolved(ResolvedItem.empty())}.
 */
final class DialogHelper extends AsyncTask<String, Void, ResolvedItem> implements TrackInfoTask {

    /** The page is not a status page. */
    static final int ERROR_PARSE = -1;

    /** The page could not be read. */
    static final int ERROR_IO = -2;

    /** The stream URL is not a URL. */
    static final int ERROR_BAD_URL = -3;

    private final UrlResolver.DialogListener listener;

    private String url;

    private int errorCode;

    DialogHelper(UrlResolver.DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedItem doInBackground(String... urls) {
        url = urls[0];
        String pageUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        try {
            // MalformedURLException extends IOException, so its catch below has to stay first or
            // it would be reported as ERROR_IO.
            HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl + "/7.html").openConnection();
            // SHOUTcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                ResolvedItem item = parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
                if (item == null) {
                    errorCode = ERROR_PARSE;
                    return ResolvedItem.empty();
                }
                return item;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            errorCode = ERROR_IO;
        }
        return ResolvedItem.empty();
    }

    @Override
    protected void onPostExecute(ResolvedItem result) {
        // The error codes are all negative and the field starts at 0, so 0 means success. The
        // error is reported before onResolved, which is always called.
        if (errorCode != 0) {
            listener.onResolveError(url, errorCode);
        }
        listener.onResolved(result);
    }

    /**
     * Reads a status page's body.
     * @return The status, or null when the body does not hold the seven fields.
     */
    private static ResolvedItem parse(String page) {
        // Tags go before the split. The limit of 7 keeps commas of the song title in the last
        // field, so "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // Only the first six fields are numbers; a non-number in any of them rejects the whole
        // page.
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ResolvedItem(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
