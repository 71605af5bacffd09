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

//IntentService can perform
//intents on a background thread.
public class Audio216043_PlaylistManager extends IntentService {
	//Playlist shared with the rest of the app
	private static Playlist currentPlaylist;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/*
	Publishes local broadcasts
	that report results of the operations.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Audio216043_PlaylistManager() {
		// This name labels the single worker thread, and intents are handled one at a time in
		// order.
		super("Audio216043_PlaylistManager");
	}
	public static String getActionPrefix(){
		// Every action and broadcast name starts with this prefix; senders and receivers must use
		// the same string.
		return "id.norlavan.jaipongoffline.Audio216043.PlaylistManager.";
	}

	/**
	 * Creates LOAD action intent to perform load operation
	 * in background thread.
	 *
	 */
	static Intent createLoadIntent( Context context, String fileName){
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio216043_PlaylistManager.class);
		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// data of any age.
		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return (intent);
	}
	/**
	 * Loads play list from named file
	 *
	 * returns playlist, or null if cancelled, failed or data is stale
	 */

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs){
		//local variables
		Playlist playlist = null;
		// Stays null unless the load fails, so setStatus below runs only on failure.
		PlaylistStatus errorStatus = null;
		long now, ageMilliSecs;

		loader = new Playlist.PlaylistLoader(); // Save the new instance of class
		if( loader != null ) {
			try {
				// Read before open() so the time spent reading the file is not added to the data's
				// age.
				now = System.currentTimeMillis();
				//open file
				loader.load(this, fileName);
				//load data unless cancelled or failed
				if( !loader.isCancelled() && !loader.hasFailed() ){
					//calculate age of data
					ageMilliSecs
							= now - loader.timestampMillis;
					//if too old or negative then logical error, treat as stale
					if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)){
						setStatus(PlaylistStatus.STALE);
					} else{//realistic age
						playlist = loader.toPlaylist(this); //actual call for build playlist
						setStatus(PlaylistStatus.FRESH);
					}
				} else if( loader.hasFailed() ){
					// a failure reported without an exception is a read error too
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch( FileNotFoundException fileException) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch( IOException ioException){
				ioException.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} // end try
			// Only failures override the status; on success or stale, the status set inside the
			// try stays.
			if( errorStatus != null ) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	/**
	 * Returns the status as stored in cache.
	 * @param  contextWrapper is Context (or ContextWrapper)
	 * @return the stored value of status cache;
	 * 	default: UNKNOWN.
	 */

	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus originalStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"id.norlavan.jaipongoffline.Audio216043.PlaylistManager",
				Context.MODE_PRIVATE);
		// With no stored value, UNKNOWN is returned.
		if(prefs!= null && prefs.contains("STATUS")){
			// valueOf throws if the stored name matches no PlaylistStatus constant.
			originalStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return originalStatus;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return(
				(currentStatus == PlaylistStatus.LOADING)
						||
						(currentStatus == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return(
				(currentStatus == PlaylistStatus.SAVING)
						|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return( currentStatus == PlaylistStatus.EXPANDING );
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	/**
	 * Sets the status in cache.
	 * @param newStatus the status to remember and store
	 */
	private void setStatus( PlaylistStatus newStatus){
		// Also kept in a field so onDestroy and broadcastError can read it without touching
		// SharedPreferences.
		status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences(
				"id.norlavan.jaipongoffline.Audio216043.PlaylistManager",
				Context.MODE_PRIVATE);
		if( sharedPref != null ) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if( editor != null) {
				editor.putString("STATUS", newStatus.name() );
				// commit() writes synchronously, so readStatus from another thread sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(
			String fileName, String playlistId){
		Intent localIntent = new Intent();
		localIntent.setAction(
			getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Puts the status into the Intent
		localIntent.putExtra(
				"id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS", status.name());
		if( fileName != null) {
			localIntent.putExtra(
					"id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", fileName);
		}
		if( playlistId != null ) {
			localIntent.putExtra(
					"id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcasts the Intent
		broadcastManager.sendBroadcast(localIntent);
	}

	private void savePlaylist(Playlist playlist, String fileName){
		// An empty playlist or name fails at once with ERROR_SAVING and no file access.
		if( playlist == null || fileName == null || "".equals(fileName) ){
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL arriving now targets this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null ) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(localIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// Created here because broadcastManager is used by every action on the worker thread.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//do not kill loader in SAVING mode
		if( status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isRunning() || loader.isPending() ) ){
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if( expander != null
				&& (expander.isRunning() || expander.isPending() ) ){
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * The IntentService calls this method from the default worker
	 * thread with the intent that started the service. When this method
	 * returns, IntentService stops the service, as appropriate.
	 * @param workIntent The value passed to
	 * {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		//Gets data from the incoming Intent
		if( workIntent != null ) {
			String action = workIntent.getAction();
			//LOAD action
			if( (getActionPrefix() + "action.LOAD").equals(action) ){
				setStatus(PlaylistStatus.LOADING);
				String fileName
						= workIntent.getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs
						= workIntent.getLongExtra(
						"id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);//24 hrs
				//if no filename
				if( fileName == null || "".equals(fileName) ){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else { //do the work
					Playlist loadedPlaylist
							= this.loadPlaylist(fileName, maxAgeMilliSecs);
					// Checked after loadPlaylist returns, so a cancel that arrived mid-load
					// overrides any FRESH or STALE status set inside it and no playlist is
					// published.
					if( cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()) ){
						//cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					// successfully loaded file
					}else if(loadedPlaylist != null){
						//status FRESH is set by loadPlaylist()
						if( loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(
									getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers reading
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							//When playlist is loaded (and not cancelled), we will
							// invoke AudioService to update this data
							AudioService.onPlaylistLoaded(loadedPlaylist);
							localIntent.putExtra(
									"id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", fileName);
							localIntent.putExtra(
									"id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						//if file is stale, missing or could not be read
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS",
								status.name());
						localIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME",
								fileName);
						broadcastManager.sendBroadcast(localIntent);
					}
				} // end if
			//EXPAND
			} else if( (getActionPrefix() + "action.EXPAND").equals(action) ){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String sourcePlaylistId = null;
				int filesResId = 0, titlesResId = 0,
						descriptionsResId = 0, trackTypesResId = 0;
				String playlistFileName = null;
				// Taken once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// source partway through expansion.
				Playlist sourcePlaylist = currentPlaylist;
				//check
				if( sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					sourcePlaylistId = sourcePlaylist.id;
					// A missing resource id defaults to 0; getStringArray on 0 throws
					// Resources.NotFoundException, which is not caught here.
					filesResId = workIntent.getIntExtra(
							"id.norlavan.jaipongoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = workIntent.getIntExtra(
							"id.norlavan.jaipongoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = workIntent.getIntExtra(
							"id.norlavan.jaipongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = workIntent.getIntExtra(
							"id.norlavan.jaipongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFileName = workIntent.getStringExtra(
							"id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME");
					boolean saveExpandedPlaylist =
							!"".equals(playlistFileName)
									&& workIntent.getBooleanExtra(
									"id.norlavan.jaipongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						//cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, // id
									sourcePlaylist.title);//title
							if (expander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								//extends values from source playlist
								expander.creationTime = sourcePlaylist.creationTime;
								expander.creator = sourcePlaylist.creator;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								//call expand function
								expandedPlaylist = expander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						} //endif resources not null
					} //endif source playlist prepared
					//if play list is cancelled during expansion
					if( expander != null
							&& expander.isCancelled() ){
						//play list expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						// Sends an Intent containing
						// a response back to the Activity broadcasting Intent
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist, the one the
							// broadcast below announces.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if( expandedPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								localIntent.putExtra(
										"id.norlavan.jaipongoffline.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								// Assigned before the broadcast so receivers that call
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcastManager.sendBroadcast(localIntent);
							}
							//save playlist
							if (saveExpandedPlaylist) {
								// Saving runs after the EXPANDED broadcast, so the status moves on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} // end if valid call parameters
			//SAVE action
			} else if ( (getActionPrefix() + "action.SAVE").equals(action) ){
				setStatus(PlaylistStatus.SAVING);
				//Gets data from the intent to tell the service what to save

				String fileName
					= workIntent.getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
				//Cancel action
			} else if ( (getActionPrefix() + "action.CANCEL").equals(action) ){
				//onStartCommand() sets the "cancelled"
				// flag and stops the service
			} //end actions
		} // end workIntent not null
	}
	@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ){
			String action = intent.getAction();
			if( (getActionPrefix() + "action.CANCEL").equals(action) ){
				// Runs on the main thread before the queued CANCEL intent reaches the worker, so
				// the flag and loader/expander state change while an earlier LOAD or EXPAND is
				// still running; onHandleIntent checks the flag after that work returns.
				cancelled = true;
				// stop loading data in case operation is LOAD
				if( this.loader != null ) {
					this.loader.cancelMode
						= Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if( this.expander != null ){
					//In the case of playlist expansion,
					//cancel the expander
					this.expander.cancel();
				}
				//Set cancelled and stop
				//the Service with stopSelf()
				this.stopSelf();
			}
		}
		// CANCEL is still passed on and queued; its branch in onHandleIntent does nothing, so
		// queuing it is harmless.
		return super.onStartCommand(intent, flags, startId);
	}
}
