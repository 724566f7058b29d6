package com.mivorio.dev739462.app897220;

/**
 * Receives the tags read by {@link AssetLoadTask} or {@link ArtworkTask}, on the main thread.
 */
interface TrackInfoListener {

    /**
     * Called once the tags have been read.
     * @param trackInfo The tags, or null when the track could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
