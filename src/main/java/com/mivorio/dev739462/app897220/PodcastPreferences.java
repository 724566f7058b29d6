package com.mivorio.dev739462.app897220;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the player to play through. The app has no setting for it and offers one
     * player, so this is always {@link PlayerType#STREAM}.
     *
     * @param context any context of the app
     * @return the player type
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
