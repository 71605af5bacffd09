package id.norlavan.jaipongoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by path or web URL.
 */
public class FileInfoTask extends BaseMetadataTask<String> {

    public FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamMetadata load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs take the headers overload, meant for network sources. Anything else, null
            // included, is passed as a path.
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The source can't be read (IllegalArgumentException for a missing or bad file).
            return null;
        } finally {
            // Runs on every path, including the null returns.
            release(retriever);
        }
    }
}
