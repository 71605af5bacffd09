package id.norlavan.jaipongoffline;

/**
 * Receives a track's tags from FileInfoTask or AssetInfoTask, on the UI thread. A null info means
 * the tags could not be read.
 */
public interface TrackInfoCallback {

    /**
     * Null means unreadable tags; a readable set may still hold null fields.
     */
    void onTrackInfo(TrackInfo info);
}
