package id.norlavan.jaipongoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the FILENAME extra to that file in the app's
 * files folder, in the background, then broadcasts SAVED with FILENAME; a missing map or a failed
 * write is broadcast as ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";
    /**
     * One fixed id, so every start updates the same notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground on every start, before the intent is queued for the worker
        // thread.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cache worker started with startForegroundService must go into the foreground at once.
     */
    static void startInForeground(Service service, int notificationId) {
        // On Android 8 and later the "audio_cache" channel has to exist before this runs.
        service.startForeground(notificationId, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
        // No map registered under the name means nothing is written and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String event = "ERROR";
        if (map != null) {
            try {
                // The same files-folder name the loader reads from, so a saved map can be loaded
                // back.
                map.write(getFileStreamPath(name));
                event = "SAVED";
            } catch (IOException e) {
                Log.w(TAG, "Unable to save " + name, e);
            }
        }

        // Unlike the loader's broadcasts, this one carries no MERGE_AND_DELETE.
        Intent broadcast = new Intent("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
