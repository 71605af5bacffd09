package id.norlavan.jaipongoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Task for obtaining stream metadata or file info in the background. A subclass does the work in
 * load(); the outcome goes, on the UI thread, to the listener the task was made with. A cancelled
 * task reports nothing.
 */
public abstract class BaseMetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    /**
     * The screens' listener types for an info result (their listener variables are typed with
     * them); the tasks report through RemoteInfoTask.ResultListener and TrackInfoCallback.
     */
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    public interface FullInfoListener {
        void onInfoReady(AudioItem item, StreamMetadata metadata);

        void onInfoFailed(AudioItem item);
    }

    /** A TrackInfoCallback or a subclass's own listener type. */
    final Object listener;
    /** Tags read by the file tasks, for a TrackInfoCallback. */
    private TrackInfo trackInfo;

    BaseMetadataTask(Object listener) {
        this.listener = listener;
    }

    /**
     * Runs on the task's thread. Returns the metadata (StreamMetadata.empty() when there is none
     * to show), or null on failure.
     */
    abstract StreamMetadata load(P param);

    @Override
    protected final StreamMetadata doInBackground(P... params) {
        // Exactly one parameter is used. Extra ones are ignored, and none at all throws.
        return load(params[0]);
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Only TrackInfoCallback listeners are told here. AsyncTask calls onCancelled instead of
        // this method for a cancelled task.
        if (listener instanceof TrackInfoCallback) {
            ((TrackInfoCallback) listener).onTrackInfo(metadata != null ? trackInfo : null);
        }
    }

    /**
     * Keeps the tags of the retriever's data source for a TrackInfoCallback. A file has no stream
     * metadata, so this gives StreamMetadata.empty().
     */
    final StreamMetadata readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks, so any of the three may be null.
        trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return StreamMetadata.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures while releasing are dropped, so callers can release in a finally block.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
