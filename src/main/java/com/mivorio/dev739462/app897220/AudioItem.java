package com.mivorio.dev739462.app897220;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the playlist's folder or a remote URI.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of track named by the playlists' track-type arrays.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on a web server. */
        REMOTE_FILE,
        /** A live stream (SHOUTcast or the like). */
        LIVE_STREAM,
        /** A podcast (RSS) feed whose episodes become the tracks. */
        PODCAST_FEED;

        /**
         * Returns true for a live stream.
         *
         * @return true for a live stream
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Returns the type named in a track-type array ("asset", "remote_file", "live_stream",
         * "podcast_feed", case ignored); an empty or missing name is an asset.
         *
         * @param name name from the array
         * @return type
         */
        public static TrackType fromName(String name) {
            return TextUtils.isEmpty(name) ? ASSET : valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** The one empty item, standing for "no track". */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * Creates an item.
     *
     * @param uri         asset file name (relative to the playlist's folder) or URL
     * @param title       title
     * @param description description
     * @param type        kind of track
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Returns the empty item (always the same instance).
     *
     * @return empty item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns true if the track is an asset of the app.
     *
     * @return true for an asset
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Returns true if the track is reached through a URL (which can be shared).
     *
     * @return true for a remote track
     */
    public boolean isRemote() {
        return !isAsset();
    }

    /**
     * Returns true if the track is a remote file that can be downloaded for offline play.
     *
     * @return true for a remote file
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * Returns true if the other item names the same track (same URI, title and type).
     *
     * @param other item to compare
     * @return true for the same track
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    /**
     * Returns true if both items name the same track, or both are null.
     *
     * @param a first item
     * @param b second item
     * @return true for the same track
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    /** Rebuilds items from parcels. */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
