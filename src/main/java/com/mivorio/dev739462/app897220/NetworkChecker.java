package com.mivorio.dev739462.app897220;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network. Its callers hold no context, so the
 * application's is used.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @return true when the active network is connected
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
