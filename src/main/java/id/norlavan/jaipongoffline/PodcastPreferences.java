package id.norlavan.jaipongoffline;

import android.content.Context;

/**
 * The player settings a screen reads when it starts.
 */
public final class PodcastPreferences {

    /**
     * Only static readers; the private constructor keeps it from being instantiated.
     */
    private PodcastPreferences() {
    }

    /**
     * How tracks are played. No setting offers another mode, so tracks are always streamed.
     */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
