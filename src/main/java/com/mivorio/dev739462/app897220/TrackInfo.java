package com.mivorio.dev739462.app897220;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The tags of a track shown in the track info dialog. A tag the track lacks is null.
 */
final class TrackInfo {

    /** The artist tag. */
    final String artist;

    /** The album tag. */
    final String album;

    /** The year tag. */
    final String year;

    /** The genre tag. */
    final String genre;

    /**
     * Reads the tags of a track.
     * @param source Gives a new retriever the track as its data source.
     * @return The tags, or null when the track can't be read.
     */
    static TrackInfo read(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
