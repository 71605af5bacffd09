/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread by onHandleIntent. It drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander and reports outcomes as local broadcasts. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so static helpers such
 * as getStatus and isLoading can read the last state without a service instance. The last loaded
 * or expanded playlist is kept in a static field, so EXPAND and SAVE act on whatever an earlier
 * LOAD or EXPAND left there. CANCEL is caught in onStartCommand on the main thread, which flags
 * the running tasks and stops the service.
 */
package id.norlavan.jaipongoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio216005_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status;

    /**
     * The loader for the current load or save, replaced on each call to loadPlaylist or
     * savePlaylist; onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Set during an EXPAND and kept afterwards, so its cancelled state is also checked after a
     * later LOAD.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    // Indicates whether this object and all child objects have been cancelled
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, before any intent is handled; every result and error broadcast goes
     * through it and stays inside this app.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a service instance that stops once its queue is empty; EXPAND and
     * SAVE read it, while LOAD and EXPAND replace it.
     */
    private static Playlist lastPlaylist;

    /**
     * The name given to super names the worker thread; the initial UNKNOWN status is held in
     * memory only and is not written to preferences.
     */
    public Audio216005_PlaylistManager() {
        super("Audio216005_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.LOAD",
                null, context, Audio216005_PlaylistManager.class);

        intent.putExtra(
                "id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns off the age check in loadPlaylist, which applies only when
        // maxAgeMillis is positive; without this extra onHandleIntent would default to 24 hours.
        intent.putExtra(
                "id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file. Returns null if it is older than
     * maxAgeMillis (when positive) or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Each load gets a new loader stored in fileTask, so onStartCommand and onDestroy can
        // reach it while load runs.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            PlaylistStatus newStatus = null;
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long ageMillis = now - fileTask.timestampMillis;
                    // With maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, the
                    // age 90000000 exceeds the limit and the result is STALE; a negative age, from
                    // a timestamp later than now, also counts as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // If the task was cancelled, control falls through to the final return null and
                    // the caller reports the cancel.
                    Playlist playlist = fileTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;

                } else if (fileTask.hasFailed()) {
                    // A failure reported without an exception is a read error too.
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND, which receivers get through the STATUS extra
                // of the not-loaded broadcast.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // newStatus stays null when the loader was cancelled without failing, so no status is
            // written here and onHandleIntent records CANCELLED_LOADING instead.
            if (newStatus != null) {
                setStatus(newStatus);
                return null;
            }
        }
        return null;
    }

    /*
     * Reports whether the last stored status is loading or expanding.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status last stored by setStatus, so it reflects the latest step of any service
     * instance, even one that has since stopped; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("id.norlavan.jaipongoffline.Audio216005.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /*
     * Reports whether the last stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /*
     * Reports whether the last stored status is saving or expanding.
     */
    static boolean isSaving(ContextWrapper ctx) {
        // EXPANDING is included here; an EXPAND with SAVE_AFTER_EXPANDING set goes on to call
        // savePlaylist.
        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every action and broadcast name used in this class, though not the
     * extra keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "id.norlavan.jaipongoffline.Audio216005.PlaylistManager.";
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    /*
     * Saves a playlist to persistent storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is reported as ERROR_SAVING with a broadcast before any loader is made, so
        // fileTask keeps its previous value.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is written before the save starts, and while it holds, onDestroy does not set the
        // loader's cancel mode.
        setStatus(PlaylistStatus.SAVING);
        // This loader is built around the given playlist rather than read from a file, and save
        // writes that playlist to the named file.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask != null) {
            try {
                this.fileTask.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME",
                        filename);
                broadcaster.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
     * Sets the current status of the PlaylistManager object and
     * saves it to SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        // Field and preferences are updated together; commit writes synchronously on the calling
        // thread, so the stored value is in place when this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("id.norlavan.jaipongoffline.Audio216005.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts a generic error message carrying the current status and,
     * when given, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is whatever setStatus last wrote, so every caller sets its error status
        // before calling this.
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; otherwise a running or pending loader
        // gets the CANCEL mode, and any running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && this.fileTask != null
                && (this.fileTask.isRunning() || this.fileTask.isPending())) {
            this.fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (this.expandTask != null
                && (this.expandTask.isRunning() || this.expandTask.isPending())) {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME");
                // Without this extra, only files stamped within the last 24 hours (86400000 ms)
                // are accepted; createLoadIntent passes 0 to skip the limit.
                long maxAge = intent
                        .getLongExtra(
                                "id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L /* 24 * 60 * 60 * 1000 */);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent newIntent;

                Playlist playlist = loadPlaylist(filename, maxAge);

                // The cancel check comes before the result check, so a cancel from the flag or
                // from either task wins over any playlist that was returned.
                if (cancelled || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        newIntent = new Intent();
                        newIntent
                                .setAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the one that later EXPAND and SAVE intents
                        // act on.
                        lastPlaylist = playlist;
                        // Only a load that was not cancelled reaches the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                        newIntent
                                .putExtra(
                                        "id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME",
                                        filename);
                        newIntent
                                .putExtra(
                                        "id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                } else {
					/* Playlist could not be loaded from the file */
                    newIntent = new Intent();
                    newIntent
                            .setAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells receivers why no playlist came back, such as STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    newIntent
                            .putExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS",
                                    status.name());
                    newIntent
                            .putExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME",
                                    filename);

                    broadcaster.sendBroadcast(newIntent);
                }
                return;

            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by the last LOAD or EXPAND; with none it ends
                // as ERROR_EXPANDING and an error broadcast without an id.
                Playlist playlist = lastPlaylist;

                String playlistId = null;
                Playlist result = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // The four extras are string-array resource ids, default 0, whose arrays are
                    // passed to expand in the order files, titles, descriptions, types.
                    int filesId = intent
                            .getIntExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesId = intent
                            .getIntExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsId = intent
                            .getIntExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int typesId = intent
                            .getIntExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is set and filename is not the empty
                    // string; a null filename still passes this test and is then rejected by
                    // savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "id.norlavan.jaipongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL that arrived before this point ends the expand before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The expander starts from the source playlist's id and title, and
                                // the lines below copy over its info, creator, annotation and
                                // image.
                                this.expandTask = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);

                                if (expandTask != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsId);
                                    String[] types = resources.getStringArray(typesId);
                                    expandTask.info = playlist.info;
                                    expandTask.creator = playlist.creator;
                                    expandTask.annotation = playlist.annotation;
                                    expandTask.image = playlist.image;
                                    result = expandTask.expand(files, titles, descriptions,
                                            types).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins over any result and is reported as
                    // CANCELLED_EXPANDING with the source playlist's id.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {

                        if (result != null) {
                            // EXPANDED is stored before the optional save, which then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist, which the
                            // receivers below get too.
                            AudioService.onPlaylistExpanded(result);

                            final Intent newIntent;
                            if (result != null) {
                                newIntent = new Intent();
                                newIntent
                                        .setAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source, so a later SAVE
                                // writes the expanded version.
                                lastPlaylist = result;
                                newIntent
                                        .putExtra(
                                                "id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID",
                                                result.id);

                                broadcaster.sendBroadcast(newIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            // A null result without a cancel counts as an expansion error, which
                            // includes the case where getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE acts on lastPlaylist; if nothing has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        lastPlaylist,
                        intent.getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME"));
                return;

            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time, so a CANCEL reaching it would run only after the current intent finishes.
        if (intent != null
                && "id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.CANCEL".equals(intent
                .getAction())) {
            // The flag stays set for this instance, so LOAD and EXPAND intents still queued before
            // it is destroyed see it too.
            cancelled = true;
            if (this.fileTask != null) {
                this.fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super and so queued, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
