package id.norlavan.jaipongoffline;

/**
 * Told by an AudioCacheMap when the cache status of one of its items changes.
 */
public interface StatusListener {
    /**
     * Gets the changed item's key and the status it now has.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
