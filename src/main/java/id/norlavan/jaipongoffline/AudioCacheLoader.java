package id.norlavan.jaipongoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Loads an audio cache file (the FILENAME extra, in the app's files folder) in the background and
 * registers its map in AudioCacheService under that name before it broadcasts LOADED. A missing
 * file is broadcast as FILE_NOT_FOUND, an unreadable one as ERROR. Every broadcast carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";

    public AudioCacheLoader() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent nothing is broadcast.
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for a file that fails to read.
        String event = "ERROR";
        if (name != null && name.length() > 0) {
            File file = getFileStreamPath(name);
            if (!file.exists()) {
                event = "FILE_NOT_FOUND";
            } else {
                try {
                    // Registered before LOADED goes out, so a receiver of LOADED finds the map by
                    // its name.
                    AudioCacheService.registerMap(name, AudioCacheMap.read(file));
                    event = "LOADED";
                } catch (IOException e) {
                    Log.w(TAG, "Unable to load " + file, e);
                }
            }
        }

        // The event ends the action name: the broadcast's action is this prefix followed by
        // LOADED, FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", name);
        // Echoed as given, false when the request had none.
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
