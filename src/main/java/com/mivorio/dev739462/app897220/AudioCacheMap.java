package com.mivorio.dev739462.app897220;

import android.app.ActivityThread;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: for each remote URI (the key), a {@link CacheItem} with the state of
 * its download and the file it is saved to in the cache directory. Setting a state is
 * reported to the event sink. The index is kept in a file as JSON (key to item).
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting a cached file.
     */
    public interface FileDeleteCallback {

        /**
         * @param key     the key of the deleted item
         * @param path    the path of the file
         * @param success whether the file was deleted
         */
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the result of deleting a cached file.
     */
    AudioCacheMap.FileDeleteCallback deleteCallback;

    /**
     * Told every state that is set.
     */
    CacheEventSink eventSink;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    /**
     * @param deleteCallback told the result of deleting a cached file
     */
    public AudioCacheMap(AudioCacheMap.FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * @return whether the key has an item
     */
    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return the item under the key, or an empty item
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return whether the file of the key is downloaded
     */
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * @return the state of the key's item
     */
    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * @return the path of the key's file, or "" when it has none
     */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Sets the state of the key's item and tells the event sink.
     */
    public void setState(String key, CacheItem.CacheState state) {
        itemOf(key).state = state;
        if (eventSink != null) {
            eventSink.onStateChanged(key, state);
        }
    }

    /**
     * Sets the progress (playback position) of the key's item.
     */
    public void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    /**
     * Marks the key's file as downloaded or not.
     */
    public void setDownloaded(String key, boolean downloaded) {
        itemOf(key).downloaded = downloaded;
    }

    /**
     * Sets the file of the key's item (a file in the cache directory).
     */
    public void setPath(String key, String path) {
        itemOf(key).fileName = new File(path).getName();
    }

    /**
     * @return the directory the downloaded files go to
     */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * @return a path in the cache directory for the URI's file, keeping its extension
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot > 0 ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    /**
     * Adds the other map's items, replacing those under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the index to the file.
     */
    void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads an index written by {@link #writeTo(File)}.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
