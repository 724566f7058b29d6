package com.mivorio.dev739462.app897220;

/**
 * What the screens may do with the audio cache at the moment.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return whether downloaded files may be kept and played: the app has no setting that
     * turns the cache off
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * @return whether a download may start now: when the network is available
     */
    public static boolean isDownloadAllowed() {
        return NetworkChecker.isAvailable();
    }
}
