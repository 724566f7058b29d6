package com.mivorio.dev739462.app897220;

import android.content.Context;

/**
 * Facts about the app the screens show or share.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @param context a context with the app's theme
     * @return the theme's accent color
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    /**
     * Returns the app's name as the launcher shows it.
     *
     * @param context any context of the app
     * @param accentColor the caller's accent color; the name is the same in every color
     * @return the app's name
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
