package id.norlavan.jaipongoffline;

import android.content.Context;

/**
 * Stands in for the analytics SDK helper. No analytics service is present: it is off unless
 * enabled, and even then records nothing.
 */
public final class AnalyticsHelper {

    private static volatile boolean enabled;

    private AnalyticsHelper() {
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * The context may be null; nothing is stored through it.
     */
    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
