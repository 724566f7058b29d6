/*
 * Stand-in for the Android support library's ActivityCompat (not served by Maven Central):
 * the members the app calls, handed on to the framework's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime permission helpers.
 */
public class ActivityCompat {

    /**
     * Whether the activity should explain why it needs the permission.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks the user for the permissions; the answer arrives in onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
