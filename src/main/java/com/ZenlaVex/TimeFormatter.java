/*
 * Converts milliseconds to whole seconds, dropping the remainder, then formats them with Locale.US
 * so the digits stay ASCII; hours appear when asked for or once the seconds reach 3600.
 */
package com.ZenlaVex;

import java.util.Locale;

/** Play times as text: "mm:ss", or "h:mm:ss" from an hour on (or always, when asked). */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatTime(long ms, boolean withHours) {
        long seconds = ms / 1000;
        // Example: 3,725,000 ms is 3725 s, giving "1:02:05"; 65,000 ms gives "01:05".
        return withHours || seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatMillis(int ms) {
        return formatTime(ms, false);
    }
}
