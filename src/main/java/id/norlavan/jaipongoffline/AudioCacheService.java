package id.norlavan.jaipongoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the queue manager, that is, a service to orchestrate
 * all services related to audio caching and queuing.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Shared across every instance of the service and created lazily by registerMap. Savers,
     * loaders and the updater look maps up here by file name, so a map must be registered before a
     * service is told that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Both names are kept non-null. An empty string means "none", which is what every emptiness
     * check in this class tests for.
     */
    private String currentFileName = "", queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Status, and progress listeners
    private StatusListener statusListener;

    // When we changed the cache last time
    private long lastChangeTime;

    // When we saved last time
    private long lastSavedTime;
    // File we are saving currently, and when that save started
    private String savingFile;
    private long savingStartTime;
    // File we are loading currently
    private String loadingFile;

    // local broadcast
    LocalBroadcastManager localBroadcastManager;

    // Listener for deletions in each map
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            // Deletions made by the map itself are reported on the same broadcasts as deletions
            // made by deleteCached.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The active cache map
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // status listener
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Record the change so that we know we need to save.
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // notification builder
    @SuppressWarnings("deprecation")
    private NotificationCompat.Builder notificationBuilder;
    // notification manager
    private NotificationManager notificationManager;
    // keep track of pending downloads
    private Set<String> pendingDownloads;
    // how many active downloads
    private int activeDownloads;

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    public void setPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    /**
     * Get notification builder
     *
     * @return Notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so progress updates change one ongoing notification.
            // setOnlyAlertOnce keeps repeated progress updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Save current cache map to disk
     */
    private void persistCurrent() {
        // A save runs only if something changed since the last confirmed save. Otherwise shutdown
        // and the end of downloads cause no write.
        if (hasPendingChanges()) {
            // Save at this point (will check whether the same file is being saved)
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Record in shared preferences that given file does not exists
     *
     * @param context  Context
     * @param filename File name
     */
    private static void markNotFound(Context context, String filename) {
        // Record that file does not exist -- this will mark the state
        // even if the app is closed & reloaded
        if (filename != null && filename.length() > 0) {
            // Uses the same preferences file and "notfound_" prefix that mergeAndDelete reads.
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Register a new cache map with given name, replacing any old map registered for the same name
     *
     * @param name     Name of the cache map
     * @param cacheMap The cache map
     */
    public static void registerMap(String name, AudioCacheMap cacheMap) {
        // Empty names are ignored. A null map unregisters the name.
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(name, cacheMap);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Retrieve a cache map with given name, null if it does not exist
     *
     * @param name Name of the cache map
     * @return The map named, null if it does not exist
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Check whether we have done any change that needs saving
     *
     * @return True if want to save
     */
    private boolean hasPendingChanges() {
        // Both values are wall-clock millis. lastChangeTime moves on every status change and every
        // load or merge. lastSavedTime moves only when the saver reports SAVED for the file being
        // saved, and takes the time that save started. Example: a change at 1000 and a save
        // started at 900 means a save is needed.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Save a cache map to disk
     *
     * @param name     Name of the map
     * @param cacheMap The cache map to save
     */
    private void startSaver(String name, AudioCacheMap cacheMap) {
        // Check name
        if (name == null || name.length() == 0 || cacheMap == null) {
            return;
        }

        // Check whether this is same file as currently being saved
        if (this.savingFile != null && this.savingFile.equals(name)) {
            // The same file is being saved already.
            return;
        }

        // Start the saver
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the name, so the map must be in the static registry before the
        // saver starts.
        registerMap(name, cacheMap);
        saverIntent.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", name);
        savingFile = name;
        savingStartTime = System.currentTimeMillis();
        // The saver is started as a foreground service so it can run while the app is in the
        // background. savingFile is set first so that SAVED, CANCELLED or ERROR for this name is
        // matched.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Schedule cache loading.
     *
     * @param name Name of the cache file
     */
    final void startLoader(String name) {
        // Check name
        if (name == null || name.length() == 0) {
            return;
        }

        // Check whether this is same file as currently being loaded
        if (this.loadingFile != null && this.loadingFile.equals(name)) {
            // The same file is being loaded
            return;
        }

        // Start load (putting it in background list)
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", name);
        // loadingFile is the only load the receiver accepts results for. Results for any other
        // name are ignored, apart from merge-and-delete loads.
        loadingFile = name;
        startService(loaderIntent);

        // Reset queued filename
        if (name.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Set current status accordingly.
     * <p>
     * If necessary, we schedule a load of the cache file.
     *
     * @param fileName     name of cache file
     * @param mergeCurrent whether to merge the current map into the stored one
     */
    private void switchToFile(String fileName, boolean mergeCurrent) {
        // ASSERT: filename != currentFilename

        // Check whether we have such a list stored
        AudioCacheMap stored = getCacheMap(fileName);
        // With no stored map, the current map (kept when merging, else a fresh empty one) becomes
        // current immediately and is registered before the load. The LOADED handler then finds it
        // through getCacheMap and switches to the registry copy.
        if (stored == null) {
            // We don't have: create new one, unless the current entries are to be merged
            if (!mergeCurrent || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;

            // For selected -- since this is a new file, we schedule a load
            registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // Attach listeners if we don't have them
            stored.deleteListener = mapListener;
            stored.statusListener = statusCallback;
            // Merging copies entries from the outgoing map into the stored one, so items tracked
            // before the switch are not lost. The identity check avoids merging a map into itself.
            if (mergeCurrent && cacheMap != null && stored != cacheMap) {
                stored.mergeFrom(cacheMap);
            }
            cacheMap = stored;
        }

        // Save current filename
        currentFileName = fileName;
    }


    /**
     * Receiver for updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast.SAVED".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Path of the saved file
                    String path = intent.getStringExtra("id.norlavan.jaipongoffline.extra.PATH");

                    // Check for auto-play -- we send pending intent if any
                    final boolean autoplay = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only count it as finished if it is one of our pending downloads
                    if (isPending(key)) {
                        // Remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Also let it be known we are done downloading
                        broadcastDownloaded(key, path);

                        // Leave foreground once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache to disk
                            persistCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // We were not downloading it, but a new saved item
                        // has been put into the cache, so we alert listeners.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Should decrement only if we expect it to be there
                    if (isPending(key)) {
                        // Remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave foreground once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache to disk
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast.ERROR".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Should decrement only if we expect it to be there
                    if (isPending(key)) {
                        // Remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Finish notification
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache to disk
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * An handler receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.LOADED".equals(act)) {
                String fileName = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Check whether just merge
                    boolean justMerge = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.MERGE_AND_DELETE", false);
                    if (justMerge) {
                        // We just need to merge and delete the cache file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // First, we need to merge the map...
                            AudioCacheMap stored = getCacheMap(fileName);
                            if (stored != null) {
                                // Attach listeners if we don't have
                                if (stored != null) {
                                    stored.deleteListener = mapListener;
                                    stored.statusListener = statusCallback;
                                    if (stored != cacheMap && cacheMap != null) {
                                        stored.mergeFrom(cacheMap);
                                    }
                                    // The merged map replaces the current one and is re-registered
                                    // under the current name, so the next save writes the combined
                                    // entries to the current file.
                                    cacheMap = stored;

                                    // Save
                                    registerMap(currentFileName, cacheMap);
                                }

                                // Now we need to delete the file and record that it does not exist
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // We actually delete it from file-system
                                    FileDeleteTask deleter = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean ok) {
                                                }
                                            }
                                    );
                                    // The deletion runs asynchronously and its result is ignored.
                                    // The not-found flag below is written right away, whatever the
                                    // outcome.
                                    deleter.execute(path);
                                }

                                // Completed delete
                                markNotFound(AudioCacheService.this, fileName);

                                // We remove this from list of cache maps (no need anymore)
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // The merge changed the current map, so a save becomes pending.
                                lastChangeTime = System.currentTimeMillis();

                                // Load completed
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Complete the load
                        switchToFile(fileName, true);

                        // reset queued name
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Cache changed
                        lastChangeTime = System.currentTimeMillis();

                        // Load completed
                        broadcastLoaded(fileName);

                        // Reset loading file
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // Another file was loaded into the registry, where selecting it finds it
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
                String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    // We reset loading name
                    loadingFile = "";
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act)) {
                String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");

                // Check whether just merge
                boolean justMerge = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete a missing file is not an error. It is only recorded, so the
                // same file is not tried again.
                if (justMerge) {
                    // We just record the file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // Normal error -- since file does not exist
                    broadcastError();

                    // We reset loading name
                    loadingFile = "";
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.ERROR".equals(act)) {
                String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");

                // Check whether just merge
                boolean justMerge = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.MERGE_AND_DELETE", false);
                // Errors from background merge loads are not broadcast, so no error is shown for a
                // file the user did not select.
                if (justMerge) {
                    // Ignore if just merge -- not to upset current user
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    // We reset loading name
                    loadingFile = "";
                }
            }
        }
    }


    /**
     * An handler receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast.SAVED".equals(act)) {
                String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
                // Only the save this service started is recognized. After success the change
                // baseline moves forward to when the save started, so a change made while it ran
                // is still pending, and any load queued behind the save begins.
                if (filename != null && filename.equals(savingFile)) {
                    lastSavedTime = savingStartTime;

                    // Save completed
                    broadcastSaved(filename);

                    // We reset saving name
                    savingFile = "";

                    // Start loader
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A load queued while a save was running starts only once the save has
                        // ended, whether it succeeded, was cancelled or failed.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
                String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    // We reset saving name
                    savingFile = "";

                    // Start loader
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast.ERROR".equals(act)) {
                String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    // We reset saving name
                    savingFile = "";

                    // Start loader
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * An handler receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            // check whether the cache map applies to current
            String cachedName = intent.getStringExtra("id.norlavan.jaipongoffline.extra.AUDIO_CACHE_FILENAME");
            // cachedName is the map name the download was started for, possibly an earlier
            // selection. Results for other maps still update the current map when the key is
            // tracked there.
            boolean isCurrentMap = (cachedName != null && cachedName.equals(currentFileName));

            if ("id.norlavan.jaipongoffline.FileDownloader.broadcast.DOWNLOADING".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
                // DOWNLOADING marks the key pending even if this service did not start it, so its
                // later completion decrements the counter.
                if (key != null && key.length() > 0 && (isCurrentMap || cacheMap.isTracked(key))) {
                    // Mark that we are now downloading it
                    String path = intent.getStringExtra("id.norlavan.jaipongoffline.extra.TO_PATH");

                    // Status
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);


                    // Also add to list pending
                    trackPending(key);

                    // Let listeners know the download started
                    broadcastDownloading(key, path);
                }
            }

            if ("id.norlavan.jaipongoffline.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentMap || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("id.norlavan.jaipongoffline.extra.TO_PATH");

                        // Mark status & saved
                        cacheMap.setSaved(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // Check for auto-play -- we send pending intent if any
                        final boolean autoplay = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only count it as finished if it belongs to the current map or is pending
                        boolean decrement = isCurrentMap || isPending(key);

                        // Remove from pending downloads list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Send downloaded last to give having changed status chance to update
                        broadcastDownloaded(key, path);

                        // Leave foreground once no downloads remain
                        if (decrement) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache to disk
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are handed to the updater
                    if (!isCurrentMap) {
                        String toPath = intent.getStringExtra("id.norlavan.jaipongoffline.extra.TO_PATH");
                        // This is another cache file -- the updater service stores it in background
                        if (cachedName != null && !cachedName.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent forward = new Intent("id.norlavan.jaipongoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied first, so the autoplay flag and
                                // intent reach the updater. The explicit puts after them take
                                // precedence.
                                forward.putExtras(intent.getExtras());
                            }
                            forward.putExtra("id.norlavan.jaipongoffline.extra.AUDIO_CACHE_FILENAME", cachedName);
                            forward.putExtra("id.norlavan.jaipongoffline.extra.KEY", key);
                            forward.putExtra("id.norlavan.jaipongoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, forward);
                        }
                    }
                }
            } else if ("id.norlavan.jaipongoffline.FileDownloader.broadcast.PROGRESS".equals(act)) {
                String uri = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentMap || cacheMap.isTracked(uri))) {
                    long progress = intent.getLongExtra("id.norlavan.jaipongoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("id.norlavan.jaipongoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("id.norlavan.jaipongoffline.extra.TO_PATH");

                    // Only the last path segment is shown in the notification. Example:
                    // "/data/cache/song.mp3" becomes "song.mp3". A path without separators is
                    // shown unchanged.
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        // strip folder from path
                        int x = filename.lastIndexOf('/');
                        if (x < 0) x = filename.lastIndexOf('\\');
                        if (x >= 0) {
                            x++;
                            filename = filename.substring(x);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("id.norlavan.jaipongoffline.FileDownloader.broadcast.CANCELLED".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentMap || cacheMap.isTracked(key))) {
                    // Set status
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    // Should decrement only if we expect it to be there
                    if (isCurrentMap || isPending(key)) {
                        // Remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave foreground once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache to disk
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("id.norlavan.jaipongoffline.FileDownloader.broadcast.ERROR".equals(act)) {
                String key = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentMap || cacheMap.isTracked(key))) {
                    // Set status
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                    // Check for a message
                    String msg = intent.getStringExtra("id.norlavan.jaipongoffline.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        // Error text from the downloader is passed on under the FILE extra of the
                        // generic error broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILE", msg);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }


                    // Should decrement only if we expect it to be there
                    if (isCurrentMap || isPending(key)) {
                        // Remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Finish notification
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache to disk
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Send saved event
     *
     * @param fileName Name of the cache file
     */
    final void broadcastSaved(String fileName) {
        // Notify the save
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send loaded event
     *
     * @param fileName Name of the cache file
     */
    final void broadcastLoaded(String fileName) {
        // Notify the load
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send cancelled event
     *
     * @param fileName Name of the cache file
     */
    final void broadcastCancelled(String fileName) {
        // Notify the cancellation
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send status change event
     *
     * @param key    Name of item
     * @param status Status
     */
    final void broadcastStatusChanged(String key, CacheItem.CacheStatus status) {
        // Notify the status change
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.STATUS", status.name());
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send downloading event
     *
     * @param key  Name of item
     * @param path Pending path
     */
    final void broadcastDownloading(String key, String path) {
        // Notify the cache change
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", key);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send downloaded event
     *
     * @param key  Name of item
     * @param path Downloaded path
     */
    final void broadcastDownloaded(String key, String path) {
        // Notify the cache change
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", key);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send deleted event
     *
     * @param key  Name of item
     * @param path Deleted path
     */
    final void broadcastDeleted(String key, String path) {
        // Notify the cache change
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", key);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error without a message
     */
    final void broadcastError() {
        // Listeners always receive a FILE extra. Here it is empty because no file or message is
        // known.
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error with a message
     *
     * @param file    Name of file we had issues with
     * @param message Message
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.ERROR_MESSAGE", message);
        // Send back file name for consistency
        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Start saver to put latest changes to file
     *
     * @param name Name of the cache file
     */
    private void saveCache(String name) {
        startSaver(name, cacheMap);
    }

    /**
     * Track a pending download
     *
     * @param key Key to download
     */
    private void trackPending(String key) {
        // The set exists only while something is pending. Every removal path sets it back to null
        // once it is empty, so null means "nothing pending".
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        // Keep track of pending item, so we know it is ours once it arrives
        pendingDownloads.add(key);
    }

    /**
     * Check whether given key has been flagged as pending
     *
     * @param key Given key
     * @return True if has been flagged as pending
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            // Deleting is refused entirely when caching is disabled, even for tracked entries.
            if (CacheSettings.isCacheEnabled()) {
                // If file is tracked, attempt to delete it
                if (cacheMap.contains(key)) {
                    String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        // if file exists, delete it
                        File file = new File(path);
                        // If the file exists, the map is changed only after the background delete
                        // succeeds. The method returns true before that outcome is known.
                        if (file.exists()) {

                            FileDeleteTask deleter = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean ok) {
                                            if (ok) {
                                                // delete state
                                                cacheMap.setSaved(key, false);
                                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                                                // broadcast
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }
                            );
                            deleter.execute(path);
                        } else {
                            // We consider this a successful service call to delete: the file
                            // simply did not exists
                            cacheMap.setSaved(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }

                    // ok
                    return true;
                }
            }
        }

        // Not ok
        return false;
    }

    public void selectCache(String name) {
        // name must not be null here; it is dereferenced before any check.
        if (name.length() > 0) {
            if (cacheMap != null) {
                // Check whether the current is same as the old one
                if (name.equals(currentFileName)) {
                    // Already selected
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    // Nothing selected before: merge the current entries into the new map
                    switchToFile(name, true);
                    return;
                } else {
                    // Save current cache map before switching
                    registerMap(currentFileName, cacheMap);

                    // Save map to previous cache file
                    saveCache(currentFileName);
                }
            }

            // Reached after a save of the previous file, or when no map exists. No merge is done,
            // so the two files keep separate entries.
            switchToFile(name, false);
        }
    }

    public void mergeAndDelete(String name) {
        if (name.length() > 0) {
            // Check if we have flagged this file as not-existing
            boolean notExist = false;
            if (name.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    // The flag was written by markNotFound when an earlier merge-and-delete found
                    // the file missing or deleted it.
                    notExist = sp.getBoolean("notfound_" + name, false);
                }
            }
            if (!notExist) {
                // We just need to merge and delete the cache file
                if (!name.equals(currentFileName)) {
                    // Actually schedule a load
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("id.norlavan.jaipongoffline.extra.FILENAME", name);
                    // This load is marked as merge-and-delete. The loader's answers take the merge
                    // branches in AudioCacheLoaderReceiver and do not touch loadingFile.
                    loaderIntent.putExtra("id.norlavan.jaipongoffline.extra.MERGE_AND_DELETE", true);

                    startService(loaderIntent);
                }
            }
        }
    }

    public boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    public boolean download(String url, boolean reload, boolean autoplay, PendingIntent pending) {
        // A URL that is already pending is reported as started without raising activeDownloads or
        // starting a second downloader.
        if (isPending(url)) return true;

        // If we have selected a cache map
        if (cacheMap != null && url != null && url.length() > 0) {
            // Unless a reload is forced, an entry whose file still exists on disk is reported as
            // ALREADY_IN_CACHE and nothing is downloaded. The map stores only the path, so
            // existence is checked here.
            if (!reload) {
                // We just check -- if we have it cached, we broadcast that
                if (cacheMap.contains(url)) {
                    // And we have the file
                    String path = cacheMap.getPath(url);
                    // Since we only track the path to save memory, we need to check manually
                    if ((new File(path)).exists()) {
                        // The file does exist, so it is ready
                        cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

                        // Tell listeners the file is already cached
                        Intent broadcast = new Intent();
                        broadcast.setAction("id.norlavan.jaipongoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", url);
                        broadcast.putExtra("id.norlavan.jaipongoffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);

                        // Play it at once when asked to
                        if (autoplay && pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                        return true;
                    }
                }
            }

            // Check that cache settings allow downloading
            if (CacheSettings.isCacheEnabled()) {
                // Mark as queued
                cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

                // Make sure the cache directory exists
                File dir = new File(cacheMap.getDirectory());
                // The temporary path returned next lies inside this directory, so the directory
                // must exist before the downloader writes to it.
                dir.mkdirs();

                // Actual path where to put the file
                String path = cacheMap.createTempPath(url);

                // Update tracker with the target path
                cacheMap.setPath(url, path);

                // Always try and download this as a service
                Intent fileDownloadIntent = new Intent(this, FileDownloader.class);

                // Place intent extras
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", url);
                // The path is read back from the map instead of reusing the local variable, so the
                // downloader gets exactly what the map recorded.
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.TO_PATH",
                        cacheMap.getPath(url));
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.ACCEPT_HEADER", "audio/*");

                // Auto-play intent
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", autoplay);
                // Cache map to put file to
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);

                // Use time as ID so we can group results.
                long t = System.currentTimeMillis();
                // A per-request timestamp lets results of repeated requests for the same URL be
                // told apart. cancelDownload sends its own timestamp in the same way.
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.TIMESTAMP", t);

                // Auto intent
                if (pending != null) {
                    fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT", pending);
                }

                // Whether we should overwrite or not
                fileDownloadIntent.putExtra("id.norlavan.jaipongoffline.extra.OVERWRITE", false);

                // Disallow storing the HTML
                ArrayList<String> blocks = new ArrayList<>();
                // The downloader rejects responses of these MIME types, so an HTML error page is
                // never stored as audio.
                blocks.add("text/html");
                fileDownloadIntent.putStringArrayListExtra("id.norlavan.jaipongoffline.extra.UNACCEPTABLE_MIME_TYPES", blocks);

                // Run as a foreground service with a notification, so we are not killed while downloading
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();

                // Bump number of active downloads
                activeDownloads++;

                // Start as service
                startForeground(R.id.audio_download_notification, notification);

                // Start the download service
                startService(fileDownloadIntent);

                // Track that we consider this as a pending download
                trackPending(url);

                return true;
            }
        }

        // Not started
        return false;
    }

    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            // If it is pending we kill it
            final CacheItem.CacheStatus status = cacheMap.getStatus(key);
            // Only items still queued or downloading have anything to cancel. The downloader's
            // CANCELLED broadcast then updates the status and the counter.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // Inform the downloader
                Intent cancel = new Intent("id.norlavan.jaipongoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", key);
                cancel.putExtra("id.norlavan.jaipongoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("id.norlavan.jaipongoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Callers receive an empty item instead of null when no map is active, for example after
        // onDestroy.
        return CacheItem.empty();
    }


    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public boolean hasCached(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * What to do when service is bound to a cause
     *
     * @param intent Given intent
     * @return Returns binding as service binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients can call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        /*
         * From doc: Return true if you would like to have the service's onRebind(Intent)
         * method later called when new clients bind to it.
         */
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the "audio_cache" channel used by getNotificationBuilder. On O and
            // later, notifications for an unknown channel are not shown.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure we have a usable cache map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusCallback;

        // Register local receiver to track download progress & cancellation
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.norlavan.jaipongoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.norlavan.jaipongoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.norlavan.jaipongoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.norlavan.jaipongoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register local receiver to track saving
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast.SAVED");
            // Notify cancellations and errors
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the busy names when the receivers are registered means no save or load
                // counts as running at startup.
                savingFile = "";
            }
        }

        // Register local receiver to track loading
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.LOADED");
            // Notify missing files, cancellations and errors
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Register local receiver to track updates after downloads
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast.SAVED");
            // Notify cancellations and errors
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.norlavan.jaipongoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast can reach the map while it is
            // detached and cleared below.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save pending changes
        persistCurrent();

        // Remove listening
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // Clear reference to current cache map
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks. Starting this service without an
        // action would throw here.
        final String action = intent.getAction();

        if (action.equals("id.norlavan.jaipongoffline.AudioCache.action.START")) {
            // Nothing special to do here
        } else if (action.equals("id.norlavan.jaipongoffline.AudioCache.action.SAVE_CACHE")) {
            // Default to the current cache map when no file name is given
            String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
            boolean save = true;

            // Check whether we are told to save only if changed
            boolean onlyIfChanged = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasPendingChanges()) {
                save = false;
            }

            // SAVE_CACHE and LOAD_CACHE without a file name fall back to the current file. If none
            // is selected, the name stays empty and the save or load is skipped.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            if (save) {
                saveCache(filename);
            }
        } else if (action.equals("id.norlavan.jaipongoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            startLoader(filename);
        } else if (action.equals("id.norlavan.jaipongoffline.AudioCache.action.SET_ITEM")) {
            // Not used
        } else if (action.equals("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
            boolean reload = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", false);
            final PendingIntent pending = intent.getParcelableExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT");
            this.download(url, reload, autoplay, pending);
        } else if (action.equals("id.norlavan.jaipongoffline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("id.norlavan.jaipongoffline.extra.FROM_URI");
            this.deleteCached(url);
        }

        // Not sticky: after being killed, the service is not restarted with a null intent, which
        // onStartCommand could not handle.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
