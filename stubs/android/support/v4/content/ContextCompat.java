/*
 * Stand-in for the Android support library's ContextCompat (not served by Maven Central):
 * the members the app calls, handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Context helpers.
 */
public class ContextCompat {

    /**
     * Whether this process holds the permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Starts a service that will call startForeground.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
