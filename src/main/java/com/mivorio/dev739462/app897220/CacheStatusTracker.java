package com.mivorio.dev739462.app897220;

/**
 * Tracks the cache status of a screen's tracks. The screens only hold a reference to one,
 * cleared when the cache service disconnects; nothing else of it is used.
 */
public class CacheStatusTracker {
}
