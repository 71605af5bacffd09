package id.norlavan.jaipongoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets. The task closes the descriptor.
 */
public class AssetInfoTask extends BaseMetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamMetadata load(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because the descriptor can point into a larger file
            // holding the asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A track the retriever can't read gives null metadata.
            return null;
        } finally {
            release(retriever);
            // The descriptor is closed on every path, success or failure.
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
