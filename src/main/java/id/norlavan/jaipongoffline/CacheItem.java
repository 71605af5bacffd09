package id.norlavan.jaipongoffline;

/**
 * What the audio cache knows of one track, as a snapshot: the map keeps one per key (the track's
 * uri) and hands out copies.
 */
public class CacheItem {
    /**
     * The state of a track in the cache. READY is idle; whether a file is cached is told by saved.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String key;
    public final CacheStatus status;
    // Whether the track's file is in the cache
    public final boolean saved;
    // Full path of the cached file, "" when none was given
    public final String fileName;
    public final int progress;
    // Playback position to resume from, in milliseconds
    public final int position;

    /**
     * Only the cache map's package can make items. Everyone else gets copies.
     */
    CacheItem(String key, CacheStatus status, boolean saved, String fileName, int progress, int position) {
        this.key = key;
        this.status = status;
        this.saved = saved;
        this.fileName = fileName;
        this.progress = progress;
        this.position = position;
    }

    /**
     * The item of a key the cache does not track.
     */
    public static CacheItem empty() {
        // Status NONE, not saved and no file mark a key the cache does not know. Progress and
        // position are 0.
        return new CacheItem("", CacheStatus.NONE, false, "", 0, 0);
    }
}
