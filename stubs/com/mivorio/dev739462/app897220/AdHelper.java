/*
 * Stand-in for the app's ad service wrapper: it shows no ad. The ad service can't be had here,
 * so loading an ad leaves the ad area as the layout has it, and there is never an ad to clear.
 */
package com.mivorio.dev739462.app897220;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads and clears the content ad of a screen (here: shows none).
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content ad into the layout; shows none.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would clear the content ad shown; there is none.
     */
    public static void clearContentAd() {
    }
}
