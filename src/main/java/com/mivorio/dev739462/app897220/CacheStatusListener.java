package com.mivorio.dev739462.app897220;

/**
 * What a bound client may change of a cache entry: the members {@link AudioCacheService}
 * is reached through.
 */
public interface CacheStatusListener {

    /**
     * Sets the state of the item under the key.
     */
    void setState(String key, CacheItem.CacheState state);

    /**
     * Sets the progress (playback position) of the item under the key.
     */
    void setProgress(String key, int progress);

    /**
     * Marks the item under the key as downloaded or not.
     */
    void setDownloaded(String key, boolean downloaded);
}
