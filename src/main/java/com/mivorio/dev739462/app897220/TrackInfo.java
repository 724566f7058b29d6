package com.mivorio.dev739462.app897220;

import android.media.MediaMetadataRetriever;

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
     * Reads the tags of the track a retriever has been given.
     * @param retriever A retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
