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
     * Gets StreamMetadata.empty() when the metadata could not be had.
     */
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /**
     * Gets back the item the task was made for, so a stale result can be told apart.
     */
    public interface FullInfoListener {
        void onInfoReady(AudioItem item, StreamMetadata metadata);

        void onInfoFailed(AudioItem item);
    }

    /** A Listener, FullInfoListener, AsyncResult, TrackInfoCallback or a subclass's own type. */
    final Object listener;
    private final AudioItem item;
    /** Tags read by the file tasks, for a TrackInfoCallback. */
    private TrackInfo trackInfo;
    /** Why load() failed, for AsyncResult.onAsyncFailure; may stay null. */
    String failureMessage;

    BaseMetadataTask(Object listener, AudioItem item) {
        this.listener = listener;
        this.item = item;
    }

    /**
     * Runs on the task's thread. Returns the metadata (StreamMetadata.empty() when there is none
     * to show), or null on failure.
     */
    abstract StreamMetadata load(P param);

    @Override
    protected final StreamMetadata doInBackground(P... params) {
        return load(params[0]);
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        boolean loaded = metadata != null;
        if (listener instanceof Listener) {
            ((Listener) listener).onMetadataLoaded(loaded ? metadata : StreamMetadata.empty());
        } else if (listener instanceof FullInfoListener) {
            if (loaded) {
                ((FullInfoListener) listener).onInfoReady(item, metadata);
            } else {
                ((FullInfoListener) listener).onInfoFailed(item);
            }
        } else if (listener instanceof AsyncResult) {
            if (loaded) {
                ((AsyncResult) listener).onAsyncSuccess(metadata);
            } else {
                ((AsyncResult) listener).onAsyncFailure(failureMessage);
            }
        } else if (listener instanceof TrackInfoCallback) {
            ((TrackInfoCallback) listener).onTrackInfo(loaded ? trackInfo : null);
        }
    }

    /**
     * Keeps the tags of the retriever's data source for a TrackInfoCallback. A file has no stream
     * metadata, so this gives StreamMetadata.empty().
     */
    final StreamMetadata readTags(MediaMetadataRetriever retriever) {
        trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return StreamMetadata.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
