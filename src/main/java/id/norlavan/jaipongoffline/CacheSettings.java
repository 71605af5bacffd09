package id.norlavan.jaipongoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio cache settings. They live in the app's default preferences and are on by default.
 */
public class CacheSettings {

    /**
     * Whether tracks may be downloaded into the cache and deleted from it.
     */
    public static boolean isCacheEnabled() {
        return getSetting("audio_cache_enabled");
    }

    /**
     * Whether tracks left queued are downloaded when the screens sync the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        return getSetting("audio_cache_auto_download");
    }

    private static boolean getSetting(String key) {
        // Before the application is created there are no preferences to read: the default holds.
        Context context = AndromoApplication.getContext();
        // A missing setting reads as true, and so does every setting before a context exists.
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}
