package id.norlavan.jaipongoffline;

/**
 * The audio cache as its clients see it. AudioCacheService implements it; clients keep a handle
 * of this type while they are connected to the cache.
 */
public interface AudioCacheListener {
}
