package com.mivorio.dev739462.app897220;

/**
 * Receives the state changes of an {@link AudioCacheMap}'s items.
 */
public interface CacheEventSink {

    /**
     * Called when the state of the item under the key has been set.
     */
    void onStateChanged(String key, CacheItem.CacheState state);
}
