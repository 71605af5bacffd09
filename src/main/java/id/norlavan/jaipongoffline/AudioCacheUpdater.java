package id.norlavan.jaipongoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the selected one: the KEY extra
 * is marked saved and DOWNLOADED at PATH in the map registered under AUDIO_CACHE_FILENAME (or else
 * in that file as stored), and the map is written to the file. Then SAVED, or ERROR, is broadcast
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String TAG = "AudioCacheUpdater";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is put in the foreground before the intent is queued, so it is already there
        // while onHandleIntent runs on the worker thread.
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("id.norlavan.jaipongoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.KEY");
        String path = intent.getStringExtra("id.norlavan.jaipongoffline.extra.PATH");
        // ERROR stays the outcome for an empty name or key, and for any IOException while the map
        // is read or written.
        String event = "ERROR";
        if (name != null && name.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(name);
                // A map registered under the name is changed in preference to the file's copy.
                // With neither, a new map is started.
                AudioCacheMap map = AudioCacheService.getCacheMap(name);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setSaved(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(file);
                event = "SAVED";
            } catch (IOException e) {
                Log.w(TAG, "Unable to update " + name, e);
            }
        }

        Intent broadcast = new Intent("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast." + event);
        // Every category of an intent must be in a receiver's filter, so listeners have to list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras go back, so a receiver can match KEY and act on AUTOPLAY, even
        // on ERROR.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
