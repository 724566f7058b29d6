package com.mivorio.dev739462.app897220;

/**
 * One entry of the audio cache index: the state of a remote track's download, whether its
 * file is downloaded, the name of that file in the cache directory and the saved position.
 */
public class CacheItem {

    /**
     * The states a cached track goes through (download and playback).
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The current state.
     */
    public CacheState state = CacheState.NONE;

    /**
     * Whether the file is downloaded.
     */
    public boolean downloaded;

    /**
     * The name of the file in the cache directory ("" when none).
     */
    public String fileName = "";

    /**
     * The progress (playback position) saved for the track.
     */
    public int progress;

    /**
     * @return an item that is not in any cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
