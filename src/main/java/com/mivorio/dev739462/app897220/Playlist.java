package com.mivorio.dev739462.app897220;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with the current track, the shuffle and repeat modes and the
 * podcast channel data; built by {@link PlaylistExpander}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    /** Order in which the tracks are played. */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens at the end of a track or of the list. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where a playlist comes from. */
    public enum PlaylistSource {
        /** Built by the app from its track arrays. */
        AUTOMATIC
    }

    /** Why the playlist moves to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track finished playing. */
        COMPLETED
    }

    /** Shared random source for shuffling. */
    private static Random random;

    /** Identity of the playlist: the screen's playlist name, "folder/name". */
    public String id;
    public String title;
    /** Asset folder of the playlist's asset tracks. */
    public String folder;
    /** Class name of the screen showing the playlist. */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Podcast channel data. */
    public String description;
    public String author;
    public String artworkUrl;
    public String category;
    /** Playback state of the service playing this playlist, kept for the screens. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Makes sure the shared state used by playlists (the shuffle random source) is in place.
     */
    public static void validateState() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Returns true if any entry of the track arrays needs expanding (a podcast feed).
     *
     * @param context     context holding the arrays
     * @param typesResId  track types array
     * @param filesResId  track files array
     * @return true if the playlist needs expanding
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromName(i < types.length ? types[i] : null) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns the item at a position, or null outside the list.
     *
     * @param index position
     * @return item or null
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Returns the URI of the item at a position, or null outside the list.
     *
     * @param index position
     * @return URI or null
     */
    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the current item, or null if there is none.
     *
     * @return current item or null
     */
    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /**
     * Returns the position of the item naming the same track, or -1.
     *
     * @param item item to find
     * @return position or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first item with the URI, or -1.
     *
     * @param uri URI to find
     * @return position or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if the other playlist is the same playlist (same id), whatever its tracks.
     *
     * @param other playlist to compare
     * @return true for the same playlist
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Returns true if the other playlist holds the same tracks in the same order.
     *
     * @param other playlist to compare
     * @return true for the same order
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the object is the same playlist with the same tracks in the same order.
     *
     * @param o object to compare
     * @return true for the same content
     */
    public boolean contentEquals(Object o) {
        return o instanceof Playlist && isSamePlaylist((Playlist) o) && hasSameOrder((Playlist) o);
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        validateState();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the track to play next. A finished track is played again under ONE_TRACK; past the
     * last track the list starts again (in a new order when shuffling) unless repeat is OFF.
     *
     * @param reason why the playlist advances
     * @return true if the current index names a track to play, false at the end with repeat OFF
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track; before the first one it goes to the last track unless repeat is
     * OFF, where it stays on the first.
     *
     * @return true if the current index names a track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        return true;
    }

    /**
     * Builds a playlist: from the screen's track arrays ({@link #loadResources}) or, in the manager,
     * from the arrays with each podcast-feed entry fetched and its episodes added ({@link #expand}).
     */
    public static class PlaylistExpander {

        /** Playlist name, "folder/name": the playlist's id, its folder is the part before the last "/". */
        public String name;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String artworkUrl;
        public String category;

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Creates an expander for a screen; the playlist takes the screen's title.
         *
         * @param context the screen
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                CharSequence label = ((Activity) context).getTitle();
                title = label != null ? label.toString() : null;
            }
        }

        /**
         * Creates an expander for an existing playlist.
         *
         * @param id    playlist id
         * @param title playlist title
         */
        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four string arrays, expanding podcast feeds.
         *
         * @return this expander
         */
        public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one item per entry in order; a podcast-feed entry is fetched and each episode
         * enclosure added instead. A feed that can't be read adds nothing. Stops when cancelled.
         *
         * @return this expander
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveState(State.PENDING, State.RUNNING);
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String entryTitle = i < titles.length ? titles[i] : null;
                String entryDescription = i < descriptions.length ? descriptions[i] : null;
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                if (type == AudioItem.TrackType.PODCAST_FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], entryTitle, entryDescription, type));
                }
            }
            moveState(State.RUNNING, State.FINISHED);
            return this;
        }

        /**
         * Fetches a podcast RSS feed: keeps the channel's description, author, artwork and category
         * and adds each episode's enclosure as a remote file.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                List<AudioItem> episodes = new ArrayList<>();
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                     event = parser.next()) {
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(parser.getName())) {
                            if (episode != null && episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("image".equals(parser.getName())) {
                            inImage = false;
                        }
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                        episode.artist = channelAuthor;
                        episode.album = channelTitle;
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag) && episode == null) {
                        artworkUrl = parser.getAttributeValue(null, "href");
                    } else if ("image".equals(tag) && episode == null) {
                        inImage = true;
                    } else if ("itunes:category".equals(tag) && episode == null && category == null) {
                        category = parser.getAttributeValue(null, "text");
                    } else if (episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                            episode.artist = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                            episode.year = year.find() ? year.group() : null;
                        }
                    } else if ("url".equals(tag) && inImage) {
                        artworkUrl = parser.nextText();
                    } else if ("title".equals(tag) && !inImage) {
                        channelTitle = parser.nextText();
                    } else if ("description".equals(tag)) {
                        description = parser.nextText();
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        channelAuthor = author = parser.nextText();
                    } else if ("category".equals(tag)) {
                        category = parser.nextText();
                    }
                }
                items.addAll(episodes);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Builds the playlist, or null if the expansion was cancelled.
         *
         * @return playlist or null
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.folder = name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : null;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.category = category;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Moves from one state to another unless a cancel came first. */
        private synchronized void moveState(State from, State to) {
            if (state == from) {
                state = to;
            }
        }

        /** Cancels the expansion; a running one stops at its next entry or feed element. */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {

        /** States of a load or save. */
        public enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** Time the loaded file was saved, in milliseconds. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        /** Creates a loader for {@link #load}. */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader to {@link #save} a playlist.
         *
         * @param playlist playlist to save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a saved playlist file.
         *
         * @param context  context of the files dir
         * @param fileName file name
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException                   if it can't be read or parsed
         */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
                byte[] data = new byte[8192];
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                for (int n = in.read(data); n >= 0 && state == PlaylistFileState.RUNNING; n = in.read(data)) {
                    text.write(data, 0, n);
                }
                if (state == PlaylistFileState.RUNNING) {
                    json = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
                    lastModified = json.getLong("timestamp");
                    state = PlaylistFileState.FINISHED;
                }
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Returns the playlist read by {@link #load}.
         *
         * @param context context (unused by the JSON form)
         * @return playlist
         * @throws IOException if the data is not a playlist
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                p.category = json.optString("category", null);
                p.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         *
         * @param context  context of the files dir
         * @param fileName file name
         * @throws IOException if it can't be written
         */
        public void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("artworkUrl", playlist.artworkUrl);
                o.put("category", playlist.category);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("type", item.type.name());
                    array.put(i);
                }
                o.put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                state = PlaylistFileState.FINISHED;
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }
    }
}
