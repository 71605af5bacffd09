/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, one
 * intent at a time, and reports each outcome through local broadcasts and a status kept in private
 * shared preferences. A load reads a file through Playlist.PlaylistLoader and checks its age. A
 * successful load becomes the static current playlist and is handed to AudioService. An expand
 * rebuilds the current playlist from string-array resources and can save it afterwards, and a save
 * writes the current playlist to a file. Cancel intents are handled in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander while onHandleIntent may
 * still be busy.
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
 * PlaylistManager
 */
public class Audio216003_PlaylistManager extends IntentService {
	/**
	 * Intents with these actions are handled in onHandleIntent, except CANCEL_ACTION, whose work
	 * happens in onStartCommand.
	 */
	private static final String LOAD_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them,
	 * and each carries CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.ERROR";

	/**
	 * getActionPrefix() matches the action and broadcast names above but not these extra keys.
	 */
	private static final String FILENAME_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The status is persisted here so that the static helpers can read it from any context without
	 * reaching the service instance.
	 */
	private static final String PREFS_NAME = "id.norlavan.jaipongoffline.Audio216003.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread; error and not-loaded broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * Static, so it outlives the service instance between intents; EXPAND and SAVE work on it, and
	 * LOAD, EXPAND and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Fields for the onHandleIntent(), onStartCommand() and onDestroy() methods to check on. 
	 */ 
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, used for both loading and saving, so that a cancel on the main
	 * thread can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio216003_PlaylistManager() {
		super("Audio216003_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio216003_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds a stale or future-dated file, or
	 * throws; the status says which of these happened, except for cancellation, which the caller
	 * reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent in load() does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failure reported without an exception is a read error too.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the result is STALE; a timestamp after now gives a
				// negative age and is STALE too.
				long ageMillis = now - loader.timestampMillis;
				if ((maxAgeMillis > 0) && ((ageMillis < 0) 
						|| (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "id.norlavan.jaipongoffline.Audio216003.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio216003_PlaylistManager.currentPlaylist = playlist; 
	}
	
	/**
	 * Wraps the playlist in a loader and writes it. Success broadcasts SAVED with the filename. An
	 * IOException falls through to ERROR_SAVING and an error broadcast, and any other exception
	 * propagates to the caller.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Save
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			intent.addCategory(CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set before persisting; commit() writes synchronously, so a readStatus call made
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status is current, so setStatus must be called first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from components
	 * that do not hold the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) 
				|| (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) 
				|| (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this manager, which is set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone during SAVING so that a write in progress is not interrupted;
		// pending or running loads are switched to CANCEL mode.
		if ((status != PlaylistStatus.SAVING) 
				&& (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is set before validating the filename, so isLoadingOrExpanding reports
				// true from this point.
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillis = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, 
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) 
						|| ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and overrides whatever status loadPlaylist
				// set; an expander left from an earlier EXPAND in this service instance is checked
				// too.
				if (cancelled 
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent bintent = new Intent();
						bintent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						bintent.addCategory(CATEGORY_DEFAULT);
						// The current playlist is replaced before AudioService is told and the
						// broadcast is sent, so receivers calling getCurrentPlaylist see the new
						// one.
						currentPlaylist = playlist;
						// Only a load that was not cancelled reaches the audio service.
						AudioService.onPlaylistLoaded(playlist);
						bintent.putExtra(FILENAME_EXTRA, filename);
						bintent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
				} else {
					// The status sent here is the one loadPlaylist left, such as NOT_FOUND, STALE
					// or ERROR_LOADING, so receivers can tell why nothing loaded.
					Intent bintent = new Intent();
					bintent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					bintent.addCategory(CATEGORY_DEFAULT);
					bintent.putExtra(STATUS_EXTRA, status.name());
					bintent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(bintent);
				}
				return;
			}
			// With no current playlist this ends in ERROR_EXPANDING and an error broadcast with no
			// playlist id.
			if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				final String playlistId = ((playlist != null) ? playlist.id : null);
				if (playlist != null) {
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA,
							0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources resources = getResources();
						if ((resources != null) && (playlist != null)) {
							// The expander gets the id and title, and the lines below copy
							// creator, info, annotation and image so the expanded playlist keeps
							// them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expand() wins over any result it built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						// Order: status EXPANDED, AudioService notified, current playlist replaced
						// and broadcast, then the optional save moves the status on to SAVING and
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent bintent = new Intent();
							bintent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							bintent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bintent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							broadcastManager.sendBroadcast(bintent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again itself, and a null current playlist there gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (CANCEL_ACTION.equals(action)) {
				// Do nothing here, real work is done in onStartCommand()
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that
	 * onHandleIntent is still doing. cancelled is never reset, so any later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
