package id.norlavan.jaipongoffline;

import java.util.Locale;

/**
 * Formats a play position or duration for the player's time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour up; 0 (or less) gives "0:00".
     */
    public static String format(int millis) {
        // Negative values count as 0, and milliseconds are cut off, not rounded: 59999 gives
        // "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // E.g. 3725000 ms is 3725 s, which gives "1:02:05".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
