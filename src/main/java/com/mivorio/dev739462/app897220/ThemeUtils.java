package com.mivorio.dev739462.app897220;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colors from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource (for example a style) that a theme attribute refers to.
     *
     * @param context the context whose theme is read
     * @param attr the theme attribute
     * @return the resource id, or 0 when the theme does not set the attribute
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Wraps a context in a theme.
     *
     * @param context the context to wrap
     * @param themeId the theme (style) to apply
     * @return a context with that theme
     */
    public static Context wrapContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * @param context the context whose theme is read
     * @return the theme's primary text color, white when the theme has none
     */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * @param context the context whose theme is read
     * @param defaultColor the color to return when the theme has no secondary text color
     * @return the theme's secondary text color
     */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * @param context the context whose theme is read
     * @param attr a color attribute of the theme
     * @return the color, or 0 (transparent) when the theme does not set the attribute
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Reads a color (or the default color of a color state list) from the theme.
     */
    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
