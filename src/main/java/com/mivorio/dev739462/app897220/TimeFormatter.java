package com.mivorio.dev739462.app897220;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time as "m:ss", or as "h:mm:ss" from one hour on.
     *
     * @param millis the time in milliseconds
     * @return the formatted time
     */
    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
