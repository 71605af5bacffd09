/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it action intents. The
 * playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by Audio216005_PlaylistManager; its results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver and updatePlaybackUi keep the seek
 * bar, times, title and play/pause buttons in step with the player, but only while
 * isPlayingCurrentPlaylist holds, so playback of another list does not move these controls.
 * onStart binds and registers the receivers and onStop undoes both. Auto-play waits for the
 * service connection. A per-track context menu offers track info (progress dialog 3, then info
 * dialog 2), setting a track as ringtone, notification or alarm sound after permission checks,
 * sharing, and download and cache actions.
 */
package id.norlavan.jaipongoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio216005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means "not yet resolved"; onCreate replaces it with AppColors.getAccentColor only while it
	 * still holds -1.
	 */
	int themeColor = -1;

    /**
     * Delay in milliseconds between progressUpdater runs; with 1000 the seek bar and current time
     * refresh about once a second while the player is playing.
     */
    private final static int REFRESHTIME = 1000;
    /**
     * These three request codes also serve as the pending action type: they are stored in
     * permissionRequestType, passed to requestPermissions, and mapped back to a RingtoneManager
     * type in startRingtoneAction and onRequestPermissionsResult.
     */
    private static final int REQUESTCODE_PERMISSIONS_RINGTONE = 1;
    private static final int REQUESTCODE_PERMISSIONS_NOTIFICATION_SOUND = 2;
    private static final int REQUESTCODE_PERMISSIONS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Pending ringtone action and track index, kept while a permission prompt or the settings
     * screen is open and saved in the instance state; -1 in either field means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter and handed to the service. It can be swapped for the service's
     * own instance when both are the same list, or for the manager's list when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, even when the title view was not found. It is saved in the
	 * instance state and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton pauseButton,playButton;

	private Toast toast = null;
	/**
	 * Tint for the active controls (themeTint) and for inactive shuffle and repeat indicators
	 * (defaultTint); applyThemeColors replaces both in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int themeTint = 0xDFFFFFFF;
	private int defaultTint = 0xDFFFFFFF;

    private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called. onStart binds only while both are false, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries onPopulateItemMenu adds and which of them
     * onContextItemSelected acts on; shareMenuEnabled keeps or removes the share item in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private static boolean enabledByDefault = true;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. It selects
	 * the load and expand path in onCreate, drives the checks in onRestart, and makes onStop save
	 * the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once, by
	 * refreshList or by onServiceConnected, whichever first finds both the playlist and the
	 * service.
	 */
	private boolean autoPlayFirst;
	/**
	 * Track index taken from the launch intent on a fresh launch. -1 means none. It wins over
	 * autoPlayFirst and is cleared once used, so it starts playback at most once.
	 */
	private int autoPlayTrack = -1;

    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is found. It is also saved across
     * recreation.
     */
    private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is only set for expandable playlists.
	 */
	private boolean refreshNeeded;

	/**
	 * Refresh menu item whose action view acts as the spinner; null when the item was removed from
	 * the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Root view of info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Texts filled by fillTrackInfo and shown by onPrepareDialog. They are saved in the instance
	 * state so the info dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog; read from the live view on save and applied by a post
	 * after the description is set.
	 */
	int trackScrollY;
	/**
	 * Item whose info lookup is running. Lookup callbacks compare by reference with this field and
	 * drop any result that is not for it, so a cancelled or replaced lookup cannot open the
	 * dialog.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info task; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	BaseMetadataTask metadataTask;
	/**
	 * Compared with a live item's uri by hasNewHtml. When they match, onPrepareDialog shows the
	 * item's stored info instead of starting a remote fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while info dialog 2 is open; its OK button and cancel listener reset it.
	 */
	boolean showingTrackInfo;

	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
    private AudioCacheService audioCacheService;
	private AudioCacheListener cacheRef;

    /**
     * One file name shared by the save, load and expand requests and by the load intent packed
     * into download-and-play, so they all read and write the same stored playlist.
     */
    final static String PLAYLIST_FILENAME = "Audio216005_playlist.json";

	/**
	 * Created with the activity on the main thread, so the Runnables posted to it run on the UI
	 * thread, including those posted from info task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private boolean blinkVisible = false;

	private int toolbarColor;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * One checker shared by all instances, as the field is static.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Connection to AudioService. On connect it shows the current state, makes sure the service
	 * and this screen share one playlist, and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is reached through the binder's service, and the result is
			// null-checked before use below.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();

            // assign the service
			serviceBound = true;

            // update UI with current playback state (if any)
			Audio216005.this.updatePlaybackUi();

			// After the activity is recreated the blink timer is not running, so a player that is
			// paused on this list needs blinking started again here.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.State.Paused)
					startBlinking();
			}

			// make sure playlist is loaded into player
			if (playlist != null && audioService != null)
			{
				// A service with no list, or an empty one, gets this screen's list. Resetting the
				// recreate count and flag keeps the service from rebuilding its player for the
				// change.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.recreateCount = 0;
					audioService.setRecreatePlayer(false);
				}
				else
				{
					// When both hold the same list, the service's instance is adopted so its
					// current index and state are shared. The adapter is pointed at that instance
					// too, so row highlights follow it.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.recreateCount = 0;
						audioService.setRecreatePlayer(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// Auto-play waits for the service connection because playTrack needs audioService.
				// Clearing both flags keeps refreshList from starting the track a second time. A
				// service already playing or paused on this list is left as it is, as in refreshList.
				if (!audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayTrack >= 0)
				{
					// The service is bound at this point, so playTrack refreshes the UI directly
					// instead of binding again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

            // update shuffle and repeat status
            updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache file and merges the
	 * per-screen cache file into it. On disconnect the cache listener reference is dropped too.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

			// assign the service
			cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio216005_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheRef = null;
		}
	};

	// toggles the current time while paused
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// The toggle waits until the time view exists. stopBlinking always leaves the view
			// visible, so a stop can never leave the time hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position into the seek bar and time label, then reposts itself after
	 * REFRESHTIME only while the player is still playing, so the chain ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the label then reads 0:00 while
                    // the bar is given the -1 as it is.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, REFRESHTIME);
                }
            }
		}
	};

    /**
     * Row taps from PlaylistAdapter; a negative index is ignored, and any other index is played
     * through playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio216005_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event": the literal is lowercased and "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
     * list and is shared with the service. If nothing could be loaded, an expansion from resources
     * starts. Expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced, so it compares the service with the old
                // list. Unlike isPlayingCurrentPlaylist, a service with no list counts as playing
                // here, so such a service also gets the new list.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from the preferences before the swap, so the loaded list takes the
                // user's current shuffle and repeat choice rather than whatever was stored with
                // it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio216005_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					// The service gets the new list before the adapter is refreshed, so that when
					// refreshList auto-plays, the service already holds a matching list with the
					// current item selected.
					applyPlaylistToService(playlist);

					// always update the list
                    refreshList();
                    updateModeIcons();

                    // The loaded list, now carrying the current modes, is written back to
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.recreateCount = 0;
                    }

					updatePlaybackUi();

					// start blinking if needed
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.State.Paused)
								startBlinking();
						}
					}
				}
            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing stored could be loaded, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the spinner, which PLAYLIST_EXPANDED or
                // ERROR_EXPANDING stops.
                expandPlaylist();
            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio216005_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					// always update the list
                    refreshList();
                    updateModeIcons();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.recreateCount = 0;
                    }
                }
                // The spinner stops whether or not the manager had a list to give.
                stopRefreshSpinner();
            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Registered for the ringtone service's success and error broadcasts; both actions are
	 * received without UI changes.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("id.norlavan.jaipongoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Play state sets the buttons, blinking and
	 * progress, position updates move the seek bar, and text or error messages become the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			// Broadcasts from a player that holds another list, or from a service that is not yet
			// connected, are ignored, so this screen only reflects its own playback.
			if (!isPlayingCurrentPlaylist())
				return;

            if ("id.norlavan.jaipongoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("id.norlavan.jaipongoffline.extra.STATE");
				intent.getIntExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    case Stopped:
                        resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is blanked only while it shows something other than
						// the no_track text, so a "no track" label stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
                        break;
                    // Preparing shows the new track's text at once and resets progress to zero,
                    // because position broadcasts for the new track have not started yet.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio216005.this.updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused hides nothing but starts the time label blinking; Playing and Stopped
                    // both call stopBlinking, which leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

				// update the selected track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws all rows so the highlight follows the player's
				// current track.
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
            else if ("id.norlavan.jaipongoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("id.norlavan.jaipongoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("id.norlavan.jaipongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("id.norlavan.jaipongoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the player is stopped and the title
                // already shows something else, the title is blanked instead, as the STATE_CHANGED
                // Stopped branch does.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("id.norlavan.jaipongoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("id.norlavan.jaipongoffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("id.norlavan.jaipongoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the controls and list, restores saved state, decides whether to auto-play, and starts
     * getting the playlist. A non-expandable list is built at once from resource arrays; an
     * expandable one is requested from the playlist manager unless a request is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio216005_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is only present before its first inflate; the inflated controls replace it.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own root.
            // R.id.music_controls is later found as that LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

		// Buttons are looked up only if not yet known; updatePlayPauseButtons uses the same lazy
		// lookup.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must have this recycler, as it is used without a null check; setHasFixedSize
        // applies because adapter changes do not resize the list view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppColors.getAccentColor(this);

		// restore instance state
		boolean restoring = false;
		// Restores the track-info, spinner and permission state saved by onSaveInstanceState; the
		// keys must match those written there.
		if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info lookup was running; the playlist is then loaded
			// with a maximum age of 0.
			if (pendingAudioItem != null)
				restoring = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			permissionRequestType = savedInstanceState.getInt("PermissionRequestType", -1);
			permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }

		// A launch from the notification, like any recreation, must not restart playback.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
        // Example: a notification launch with AutoPlayTrack 3 gives autoPlayFirst false, and the
        // track index is then cleared to -1, so nothing restarts. A plain first launch with
        // AutoPlayTrack 3 keeps both, and track 3 wins over track 0.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        if (!autoPlayFirst)
            autoPlayTrack = -1;

        // If the manager is already loading, for example across a rotation, no new request is
        // sent; its broadcast will deliver the list.
        if (!Audio216005_PlaylistManager.isLoading(this))
        {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio216005_track_types,
					R.array.Audio216005_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The argument is the maximum age, in milliseconds, of a stored playlist: 0 while
				// restoring a lookup or showing track info, else 86400000, which is 24 hours.
				loadPlaylist(restoring || showingTrackInfo ? 0L : 86400000L);
			}
			else
			{
                // The name is the list id; the expand path in expandPlaylist uses the same name,
                // so lists from either path match under isSamePlaylist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio216005/playlist_693658_677140_216005";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio216005_track_files,
                        R.array.Audio216005_track_titles,
                        R.array.Audio216005_track_descriptions,
                        R.array.Audio216005_track_types);
                // The builder from fromResources is configured and built, not the first one; only
                // the name is set on the first.
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name lets the player notification reopen this screen; the name is the
                // playlist id that isSamePlaylist and the download-and-play intent rely on.
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
			// if it's just rotating during refresh
            if (savedInstanceState == null)
            {
				// playlist will be loaded and action will be refreshed in receiver
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio216005_track_types,
                        R.array.Audio216005_track_files);
			}
			// When the manager is expanding, the spinner is requested now; it may only be
			// remembered in progressPending until the menu exists.
			if (Audio216005_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

        // allow adjusting of volume control with volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only records the rotation; a missing display leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
		// -1 tells applyThemeColors to take the tint from the toolbar theme, since the toolbar
		// swatch is not known yet.
		applyThemeColors(-1);
    }

	/**
	 * Starts toggling the current-time label; the timer's Runnable does the toggling.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops blinking and forces the time label visible. It does nothing until the label has been
	 * looked up, and blinking only changes that label once it exists too.
	 */
	void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when asked to show playing and the service
	 * plays this list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean thisPlaylistPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (thisPlaylistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (thisPlaylistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// isSamePlaylist compares list identity, not object identity. A null service playlist counts
		// as not playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL puts back the
	 * shuffle drawable with the inactive tint, as does any other value, which returns early after
	 * tinting.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			int tintColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = defaultTint;
					break;
				case SHUFFLE:
					tintColor = themeTint;
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, with the inactive and the active tint respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int tintColor;
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = defaultTint;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = themeTint;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = themeTint;
					break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Zeroes the seek bar and time label, looking the bar up again if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Fills the player panel from the service. When this list is playing, the seek bar's range,
	 * position, times and title are taken from the service and user seeks are forwarded; in any
	 * other case the panel is reset to no track.
	 */
	private void updatePlaybackUi()
	{
		// if UI is up, connect the seekbar listener to change the position of the play
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is found again on each call, because onStop nulls it.
		if (seekBar != null)
		{
			// get current playback state (if service is running)
			boolean playingCurrent = audioService != null && isPlayingCurrentPlaylist();

			if (playingCurrent)
			{
				seekBar.setEnabled(true);

				// Duration and position are only asked for once the player is prepared; before
				// that the bar stays at 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not yet cached, no text is set,
					// or it reads no_track, so an error message set by a broadcast stays.
					// playTrack nulls the view to force this.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					// Example: duration -1 shows "0:00"; any other value goes through
					// TimeFormatter.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the progress polling; progressUpdater keeps reposting itself only
					// while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, REFRESHTIME);
				}
				else
					seekBar.setProgress(0);

				// The listener is set again on each call; only user moves reach the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Progress set by code, or arriving while no service is connected, is
						// ignored, which avoids feeding polled positions back as seeks.
						if (!fromUser || audioService == null)
							return;
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						// The label follows the thumb even when the service plays another list and
						// no seek is sent.
						setCurrentTime(TimeFormatter.format(progress));
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not playing this list: the bar is disabled so it cannot seek, and all rows are
				// redrawn so no row stays marked.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

                // update the selected track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
		}
	}

	/**
	 * Asks the playlist manager to write this list to PLAYLIST_FILENAME; the result arrives as
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.SAVE", null, Audio216005.this, Audio216005_PlaylistManager.class);
		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager saves its current playlist, so that field is set before the SAVE request
        // starts.
        Audio216005_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
	}

	/**
	 * Shows the list, creating the adapter once and swapping its list afterwards, restores the
	 * scroll, and, if the service is connected, runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter gets this activity as click and menu listener, plus the row layout.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio216005));
		else
		{
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// restore the scroller position
		int defaultIndex = 0;
		// The scroll index comes from the per-activity preferences written by savePlaybackState,
		// not from the file returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", defaultIndex);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// With no service yet, auto-play is left pending for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play starts only if the player is stopped or is paused on another list; a list
				// that is already playing or paused here is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
					playTrack(autoPlayTrack);
				// The explicit track is consumed even when it was not played, so it is not tried
				// again.
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track or first-track request there is nothing to start.
				if (!autoPlayFirst)
					return;

				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
					playTrack(defaultIndex);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Preferences file for the shuffle and repeat modes, named by a fixed string rather than per
	 * activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("id.norlavan.jaipongoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. The playlist, then the
	 * service, then SEQUENTIAL are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode.
		if (prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

	/**
	 * Writes the first fully visible row, the playlist state name and current index to the
	 * per-activity preferences; refreshList scrolls back to that row.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// save the scroller state and current track for next time activity is started
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list; row 0 is stored
			// instead.
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// state must be non-null here or name() throws.
						editor.putString("playerState", playlist.state.name());
						// The state must be non-null here, since name() is called on it.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes the values before the method returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves what onCreate reads back: the pending lookup item, track info texts, spinner flags,
	 * permission state and title. The keys must match those in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null)
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is shown;
		// otherwise the last stored value is not written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putInt("PermissionRequestType", permissionRequestType);
		outState.putInt("PermissionTrackIndex", permissionTrackIndex);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Pins or removes the share item and keeps the refresh item only for lists that can be
	 * refreshed, starting a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the bar with the share icon.
		if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

		// refreshItem is assigned before startRefreshSpinner, because the spinner needs the item
		// to expand.
		if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		// The base class gets the inflater and menu; its three-argument overload is used.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the panel buttons. Play, pause and stop go to the service as intents. Previous and
	 * next go to the service only while it plays this list and otherwise just move the local
	 * selection. The indicators flip shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		Intent intent;
		// Play hands this list to the service and sends the play action with the current index, or
		// 0 when there is no list; nothing happens until the service is connected.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.recreateCount = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
				intent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", index);
				intent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
        }
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// always use the service if player is running for this playlist (not a different one)
			if (isPlayingCurrentPlaylist())
			{
				// The service moves within its own list and reports back through broadcasts.
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// just update the playlist and the adapter
				playlist.previous();
				// With no player on this list, only the selection moves; the adapter redraw shows
				// the new current row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// always use the service if player is running for this playlist (not a different one)
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// just update the playlist and the adapter
                playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
	 * toasts; null or empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to this list and the service's list, updates the indicator, stores
	 * the mode for getShuffleMode, and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		// The service's list gets the mode too, even when it holds another list.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service list already has this list's order, for example because it is
				// the same object shuffled just above, it is not shuffled again and both stay in
				// step. With no local list it is always shuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * Applies the repeat mode to the service and this list, updates the indicator, stores the mode
     * for getRepeatMode, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

	/**
	 * Hands the new playlist to the audio service, keeping the track that is currently playing selected.
	 */
	private void applyPlaylistToService(Playlist list)
	{
		// Nothing is done without a connected service or a list.
		if (audioService == null || list == null)
			return;

		// A service with no list just receives the new one below.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();
			// When the service holds this screen's own list object, only its state is copied
			// before the hand-over.
			if (!servicePlaylist.isSame(playlist))
			{
				// A service playing a different list is left untouched, and this method returns
				// without handing the new list over.
				if (!servicePlaylist.isSamePlaylist(list))
					return;

				// Keeps the service list's index if it still points at the service's current item.
				// Otherwise the current item is looked up in the new list, first by item, then by
				// uri. Example: the item moved from index 2 to 5, so indexOf gives 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = list.indexOf(currentItem);
						if (index == -1)
							index = list.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}
				// When no valid index was found (for example -1), the new list keeps its own
				// current index.
				if (list.isValidIndex(index))
					list.setCurrentIndex(index);
			}
			// The new list takes the player's state so the UI reads it correctly.
			list.state = audioService.getState();
		}
		// The recreate count is reset so the new list does not count toward rebuilding the player.
		audioService.setPlaylist(list);
		audioService.recreateCount = 0;
	}

    /**
     * Selects the track, then, if the adapter has an item at that index and the service is
     * connected, hands the list to the service and sends the play action for that index.
     */
    private void playTrack(int index)
    {
        // select the track at the index
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // check if index is valid
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup doubles as the index check: no item means no play, though the
        // selection set above remains.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.recreateCount = 0;
            audioService.setRecreatePlayer(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", index);
            startService(service);

            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // Binding with the play intent also covers the case where the connection was lost;
            // while bound, the UI is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                Audio216005.this.updatePlaybackUi();
            }
        }
    }

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
		    return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
		    return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
		    return getString(R.string.ringtone);
		default:
		    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * Stores the pending action, then asks the user whether to open the system write-settings
	 * screen; the answer comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		permissionRequestType = requestCode;
		permissionTrackIndex = index;

		// showConfirmDialog routes both buttons to this listener, so it switches on the button id;
		// cancel and dismiss clear the pending action.
		final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the settings page for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:id.norlavan.jaipongoffline"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, confirmListener, cancelListener);
	}

	/**
	 * Back from the settings screen, a granted permission resumes the pending action, which goes
	 * on to the storage permission check; a refusal clears it.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// handle result of the write settings request
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// got the permission
				if (permissionRequestType != -1 && permissionTrackIndex != -1)
					startRingtoneAction(permissionRequestType, permissionTrackIndex);
			}
			else
			{
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The request code is the pending action type, so it alone picks the ringtone type. The
	 * pending state is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUESTCODE_PERMISSIONS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUESTCODE_PERMISSIONS_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUESTCODE_PERMISSIONS_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clearing here ends the pending state whether the grant succeeded or not.
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage permission is held.
	 * Without it, the request is made, with a rationale dialog first where the system asks for
	 * one, and onRequestPermissionsResult finishes the job.
	 */
	private void startRingtoneAction(final int requestCode, final int index)
	{
		this.permissionRequestType = requestCode;
		this.permissionTrackIndex = index;

		// Storage permission is needed because SetRingtoneService is given the item and audio
		// folder and the track is used from external storage.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
		{
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
                // Both dialog buttons reach this listener; only the positive one sends the
                // permission request.
                final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The field is passed as the request code; it still holds requestCode
                            // unless the dialog has cleared it.
                            ActivityCompat.requestPermissions(Audio216005.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestType);
                            break;
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// permissionRequestType is set to -1 when the callback is called
			}
			// The action waits for onRequestPermissionsResult, which runs it on a grant.
			return;
		}
		// The permission is held, so the action runs now and the pending state is cleared.
		switch (requestCode)
		{
		case REQUESTCODE_PERMISSIONS_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUESTCODE_PERMISSIONS_NOTIFICATION_SOUND:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUESTCODE_PERMISSIONS_ALARM_SOUND:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

        permissionRequestType = -1;
        permissionTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Example: a phone type of PHONE_TYPE_NONE returns false, which keeps the ringtone entry
		// out of the context menu.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Checks the conditions for setting the track, then starts SetRingtoneService with the item,
     * audio folder and type. Any failed check shows a toast and stops.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        // External storage must be mounted before anything else is checked.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(Audio216005.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An out-of-range index gives a null item and the "could not get selected item" toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                // Live streams are refused, as there is no file to use.
                if (item.type.isLive())
                {
                    Toast.makeText(Audio216005.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without it.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio216005.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(Audio216005.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }

        }
        else
            Toast.makeText(Audio216005.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
    }

	/**
	 * Builds a track's context menu. Each entry's item id is the track index and its group id
	 * names the action, which onContextItemSelected switches on: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public void onPopulateItemMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			int groupId;

			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when an item exists; the header then shows its title.
				groupId = 6;
				menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony())
			{
				groupId = 1;
				menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				groupId = 2;
				menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				groupId = 3;
				menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				groupId = 4;
				menu.add(groupId, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Runs the action picked from a track's context menu. The group id selects the action: sound
     * settings after permission checks, sharing, track info, download and cache work, play, pause,
     * stop and start over; other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index, not a menu resource id; -1 marks items not built by
        // onPopulateItemMenu.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        AudioItem audioItem;
        int groupId = item.getGroupId();
        // Sound entries take the settings-screen detour first when writing settings is not
        // allowed.
        switch (groupId)
        {
        case 1:
            if (ringtoneEnabled)
            {
				if (canWriteSettings())
					startRingtoneAction(REQUESTCODE_PERMISSIONS_RINGTONE, index);
				else
					requestWriteSettingsPermission(REQUESTCODE_PERMISSIONS_RINGTONE, index);
				return true;
            }
            break;
        case 2:
            if (notificationEnabled)
            {
				if (canWriteSettings())
					startRingtoneAction(REQUESTCODE_PERMISSIONS_NOTIFICATION_SOUND, index);
				else
					requestWriteSettingsPermission(REQUESTCODE_PERMISSIONS_NOTIFICATION_SOUND, index);
                return true;
            }
            break;
        case 3:
            if (alarmEnabled)
            {
				if (canWriteSettings())
					startRingtoneAction(REQUESTCODE_PERMISSIONS_ALARM_SOUND, index);
				else
					requestWriteSettingsPermission(REQUESTCODE_PERMISSIONS_ALARM_SOUND, index);
                return true;
            }
            break;
        case 4:
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(index);
                    if (shareItem != null)
                    {
						// The share text comes from buildTrackLabel, which wraps the title,
						// details and web uri in the listening_to string.
						String text = buildTrackLabel(shareItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
					else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
				{
					startActivity(intent);
					return true;
				}
            }
			break;

		case 6:
			// show the track info in progress dialog
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
                    audioItem.type.isLive();
					// The item is stored before showDialog(3), because onPrepareDialog for dialog
					// 3 reads pendingAudioItem to start the lookup.
					pendingAudioItem = audioItem;
					showDialog(3);
                }
            }
			return true;

        // Download and play: the cache service downloads the file and then fires a pending intent
        // with the play action. The play intent carries the track index, list id, manager prefix,
        // title and a load intent, so the service can reload PLAYLIST_FILENAME.
        case 11: // download and play
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                {
                    // Fresh request codes from IdGenerator keep these pending intents from
                    // matching and replacing earlier ones.
                    int requestCode = IdGenerator.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("id.norlavan.jaipongoffline.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio216005_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.TITLE", title);

					// The load intent becomes a second pending intent with its own request code.
					Intent loadIntent = Audio216005_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoPlayIntent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD action is
                        // sent, carrying the same autoplay intent.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        else
                        {
                            intent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", true);
                            intent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Plain download: queued with the bound cache service, or sent as a DOWNLOAD action with
        // autoplay off.
        case 12: // download
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.enqueueDownload(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;

        // Cancel works only through a connected cache service.
        case 13: // cancel download
            if (playlist != null && audioCacheService != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        // Both groups play the track from the start of playTrack.
        case 14:
        case 15:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

		// Pause only applies when the index is the current track of this list in the service; any
		// other case does nothing and returns true.
		case 16:
            // continue play (not restart) if index and playlist haven't changed
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.recreateCount = 0;
				audioService.setRecreatePlayer(false);

				Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
				return true;
			}
			break;

		// Stop has the same guard as pause.
		case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
				audioService.recreateCount = 0;
				audioService.setRecreatePlayer(false);

				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
				return true;
			}
			break;

		// Start over: the current track of this list is sought to 0 and its cached position
		// cleared. For any other track only the cached position is cleared, which needs the cache
		// service.
		case 18: // start over
            if (audioService != null && playlist != null)
            {
                boolean restart = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // restart the existing track
                    audioService.recreateCount = 0;
                    audioService.setRecreatePlayer(false);

                    audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getItemKey(index), 0);
					}
					restart = true;
                }
                else if (audioCacheService != null)
                {
					// With the cache service, the stored position for the item is set to 0 so its
					// next play starts at the beginning.
					audioCacheService.setPosition(playlist.getItemKey(index), 0);
					restart = true;
                }

				if (restart)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
            }
            break;

		// Deletes the cached file, directly or through a DELETE action to the cache service.
		case 19: // delete downloaded file
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

	/**
	 * Records the text in statusText before looking up the view, so the text survives even when
	 * the view is not found.
	 */
	private void setTrackTitle(String nowPlaying)
	{
        statusText = nowPlaying;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(nowPlaying);
	}

	/**
	 * As receiver's status broadcast is received, play intent will be started.
	 */
	private void expandPlaylist()
	{
		// The EXPAND request goes to the playlist manager; the result comes back as
		// PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
		Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio216005_PlaylistManager.class);

        // The builder uses the same name, type, modes and class name as the non-expandable path in
        // onCreate, so an expanded list matches that list's id.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio216005/playlist_693658_677140_216005";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = Audio216005.this.getShuffleMode();
        expander.repeatMode = Audio216005.this.getRepeatMode();
        expander.className = Audio216005.this.getClass().getName();

        // The manager gets an empty list with those settings before the request starts; it is the
        // list the manager will expand.
        Audio216005_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio216005_track_files);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio216005_track_titles);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio216005_track_descriptions);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio216005_track_types);

		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save the list to PLAYLIST_FILENAME once expanded, so the next load
		// finds it.
		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if the stored list is no older than maxAgeMillis;
	 * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.action.LOAD", null, this, Audio216005_PlaylistManager.class);
		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Binds to the player and registers the three local receivers, each only once; onStop unbinds
     * and unregisters them, so these must stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
		playerType = PodcastPreferences.getStreamMode(this);

		// bind to the audio service
		if (!serviceBound && !serviceBinding)
        {
			// serviceBinding is set before bindService, so a second onStart before the connection
			// arrives cannot bind twice.
			serviceBinding = true;
            Intent intent = new Intent("id.norlavan.jaipongoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the field after unregistering.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("id.norlavan.jaipongoffline.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("id.norlavan.jaipongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("id.norlavan.jaipongoffline.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("id.norlavan.jaipongoffline.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("id.norlavan.jaipongoffline.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("id.norlavan.jaipongoffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.norlavan.jaipongoffline.Audio216005.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

		// The panel is refreshed now; the connection refreshes it again once the service is bound.
		updatePlaybackUi();
	}

	/**
	 * Back from the stopped state, an expandable list is refreshed: re-expanded when the manager's
	 * status is EXPANDED, or reloaded with a 24-hour maximum age when it is SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio216005_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Marks that a configuration change is recreating the activity; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll position and current track are written on every pause, so refreshList can restore
	 * them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Ticks the submenu entries that match the stored modes before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem;
		MenuItem subItem;
		SubMenu subMenu;

		modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			subMenu = modeItem.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
				subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the "off" entry for OFF or any unknown mode.
                int subItemID = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(subItemID);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu: stop, go to current track, refresh, share, and the shuffle and
	 * repeat submenus. Items left unhandled go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

        int id = item.getItemId();

        Intent intent;
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(Audio216005.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll state is saved before the list is rebuilt by expansion.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.share)
		{
			// Share text: while the player is prepared, its now-playing text (unless it is
			// no_track) is used, followed by the item's uri for a web item. Otherwise the label of
			// this list's current track is used. Example: "Song A" on a web item gives the
			// listening_to text for "Song A", a space, then the uri.
			String text = "";
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0)
				{
					if (!(title.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, title);
					}
				}

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Used only when the service has no prepared player and this list has a current
				// track.
				text = buildTrackLabel(playlist.getCurrentItem());
			}

			// With nothing to say, the text names the app label instead.
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// Add data to the intent, the receiving app will decide what to do with it.
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);

			handled = true;
		}
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // Shuffle entries leave handled false, so the base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        // Returns the base class's answer for items this method did not handle.
        if (!handled)
        {
			if (super.onOptionsItemSelected(item))
				return true;
			else
                return false;
		}
		else
			return true;
	}

	/**
	 * Requests the refresh spinner. Without a menu item yet, progressPending stays set and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		progressPending = true;

		// if it was called by refresh menu item
		if (refreshItem != null)
		{
			// With the item present the spinner starts now, so the pending flag is cleared.
			refreshItem.expandActionView();
			progressPending = false;
		}
	}

	/**
	 * Collapses the spinner and drops any pending request.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			refreshItem.collapseActionView();
		progressPending = false;
	}

	/**
	 * Releases what onStart took and saves what must outlive the screen: an expandable list is
	 * saved unless the manager is already saving. The sync task is cancelled, the player unbound,
	 * and the receivers unregistered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        // Skipped while the manager is saving, so two saves of the same file do not run at once.
        if (playlistExpandable && !Audio216005_PlaylistManager.isSaving(this))
            savePlaylist();

		if (cacheSyncTask != null)
		{
			// cancel(true) also interrupts the task; onPostExecute then skips the adapter refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbinding when bound or still binding. serviceBinding is also reset so onStart can
			// bind again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped; setTrackTitle and updatePlaybackUi look them up again after
		// the next onStart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels any info lookup and stops the blink timer before the activity goes; the service
	 * reference is dropped, as onStop has already unbound it.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is the indeterminate progress
	 * shown while that info is fetched, and it can be cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's
		// views.
		case 2:
			final LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		// Cancelling this dialog cancels the running lookup and removes the dialog so its next
		// showing creates a new one.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// A cancelled task delivers no result; the pending item is cleared as
					// well.
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Case 2 fills the info dialog from the stored texts. Case 3 starts the info lookup for
	 * pendingAudioItem: a remote fetch for live items, an asset or file read for others. With no
	 * item it removes the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// Filled only while the info flag is set and the view exists; each optional section, which
		// has a heading, a line and a text, is hidden when its text is null or empty.
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Example: an empty artist hides its heading, line and text; a non-empty one shows
				// all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied by a post, so it runs after the
						// dialog has laid out its text.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// wait until dialog is ready
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
		// The pending item is read once into a final local for the callbacks below.
		case 3:
			final AudioItem item = pendingAudioItem;
			if (item != null)
			{
			    // Live streams have no file to read, so their info comes from the stream or from
			    // the item itself.
			    if (item.type.isLive())
                {
                    // A uri different from lastBadHtml is fetched with RemoteInfoTask; the result
                    // goes to Audio216005StreamInfoListener.
                    if (hasNewHtml(item.uri))
                    {
                        pendingAudioItem = item;
                        BaseMetadataTask.FullInfoListener listener = new BaseMetadataTask.FullInfoListener()
                        {
                            @Override
                            public void onInfoReady(AudioItem item, StreamMetadata metadata)
                            {
                                // Results are used only for the item still pending, so a cancelled
                                // lookup cannot open the dialog.
                                if (item == pendingAudioItem)
                                {
                                    if (item != null)
                                    {
                                        pendingAudioItem = null;
                                        removeDialog(3);
                                        showTrackInfo(item, metadata);
                                    }
                                }
                            }

                            @Override
                            public void onInfoFailed(final AudioItem item)
                            {
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (item == pendingAudioItem)
                                            {
                                                if (item != null)
                                                {
                                                    removeDialog(3);
                                                    pendingAudioItem = null;
                                                }
                                            }
                                        }
                                    });
                            }
                        };
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio216005StreamInfoListener(this, item));
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                        return;
                    }
                    // For the uri recorded in lastBadHtml, no fetch starts and the item's own info
                    // is shown through the handler.
                    uiHandler.post(new Audio216005ShowItemInfo(this, item));
                    return;
                }

				// Non-live items: the info is read from the bundled asset or from the file uri.
				pendingAudioItem = item;
				BaseMetadataTask.FullInfoListener listener = new BaseMetadataTask.FullInfoListener()
				{
					@Override
					public void onInfoReady(AudioItem item, StreamMetadata metadata)
					{
						if (item == pendingAudioItem)
						{
							if (item != null)
							{
								pendingAudioItem = null;
								removeDialog(3);
								showTrackInfo(item, metadata);
							}
						}
					}

					@Override
					public void onInfoFailed(final AudioItem item)
					{
						if (uiHandler != null)
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
                                    if (item == pendingAudioItem)
									{
										removeDialog(3);
										pendingAudioItem = null;
									}
								}
							});
					}
				};
                // An asset is opened as a file descriptor on this thread and handed to
                // AssetInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio216005TrackInfoCallback(this, item));
                    metadataTask = assetTask;
                    try
                    {
                        String assetFileName = item.uri;
                        String folder = playlist.audioFolder;
                        String assetPath;
                        // Example: audioFolder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetFileName;
                        else
                            assetPath = assetFileName;
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        assetTask.execute(fd);
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // When the asset cannot be opened, the pending state is cleared and the
                        // progress dialog removed; Audio216005ShowTrackInfoError says the info could not be had.
                        metadataTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null)
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        if (uiHandler != null)
                            uiHandler.post(new Audio216005ShowTrackInfoError(this));
                        return;
                    }
                }
                // Any other non-live item is read by FileInfoTask from its uri.
                FileInfoTask fileTask = new FileInfoTask(new Audio216005TrackInfoCallback(this, item));
                metadataTask = fileTask;
                fileTask.execute(item.uri);
                return;
			}
			// No pending item: the progress dialog is removed by a post, after showDialog has
			// finished.
			if (uiHandler != null)
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the total-time label, looking the view up once and caching it.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * Sets the current-time label; the blinker and stopBlinking use the view cached here.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Fills the info dialog texts. With real stream metadata the title gets the stream title and
	 * the stream section gets status, listener counts and bitrate; otherwise only the item title
	 * is shown. Artist, album and year are always emptied, and the description comes from the
	 * item.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// StreamMetadata.empty() is compared by reference, so only that exact object counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// Example: item title "Radio" and stream title "News" give "Radio", two line
			// separators, then "News"; an empty stream title leaves "Radio".
			trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;

			// A status of 0 reads as offline; any other value reads as online.
			String listeners = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			listeners += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);

			trackInfoShoutcast = listeners;
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item even when metadata was found.
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the lookup, then on the UI thread swaps progress dialog 3 for info dialog 2 filled from
	 * the item and metadata, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clearing these first means the item is no longer saved as "GettingTrackInfo" and the
		// dialog-3 cancel listener has no task to cancel.
		metadataTask = null;
		pendingAudioItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);

					trackScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// view only while it is true.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
	}

	/**
	 * Opens the next track info dialog at its top, as showTrackInfo does.
	 */
	void resetTrackInfoScroll()
	{
		trackScrollY = 0;
	}

	/**
	 * Ends the lookup the track info dialog answers, as showTrackInfo does first, so the item
	 * shown is not kept as pending and saved as "GettingTrackInfo".
	 */
	void endTrackInfoLookup()
	{
		metadataTask = null;
		pendingAudioItem = null;
	}

    /**
     * True only when the cache service is connected, the name is non-empty, and the file at the
     * service's cached path exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows an OK and Cancel dialog. Both buttons go to the same listener, which must tell them
	 * apart by the button id; back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener yesListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A swatch of -1 means no color was found: the music panel keeps its background, but the
	 * controls still take the text color as their tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
        if (swatchColor != -1)
        {
			toolbarColor = swatchColor;

            // set the music panel to toolbar color
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// set control colors to toolbar theme
		applyThemeColors(textColor);
	}

	/**
	 * Sets themeTint from the given color, or from the toolbar theme's foreground when the color
	 * is -1, and derives defaultTint as the theme's inactive color for it. Then it tints the
	 * panel's controls and labels.
	 */
	private void applyThemeColors(int color)
	{
		// set the theme color
		if (color == -1)
		{
			// A theme id of 0 means the attribute is unset, and the tint keeps its earlier value.
			int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0)
			{
				themeTint = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, currentTheme));
			}
		}
		else
			themeTint = color;

		// defaultTint equals themeTint unless the toolbar theme provides an inactive color.
		defaultTint = themeTint;
		int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0)
			defaultTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, currentTheme), themeTint);

		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(themeTint);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(themeTint);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint for active modes.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(themeTint);
		}
	}

	/**
	 * Reconciles cache records with the files on disk and the player for each track of the list,
	 * off the UI thread, and redraws the list if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground reads the list and both services through
		 * it.
		 */
		Audio216005 activity;

		@Override
		protected Object doInBackground(Object... objects)
		{
			// Nothing is done without a list and a connected cache service; the result is then
			// false.
			Playlist list = activity.playlist;
			boolean itemsChanged = false;
			if (list != null && activity.audioCacheService != null)
			{
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player connected, play statuses are reconciled too; without one, only
                // saved and downloaded records are checked.
                if (activity.audioService != null)
                {
                    boolean servicePlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another list, a placeholder item stands in as
					// current, so the loop's current-item checks are meant to match no track.
					AudioItem currentItem = servicePlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// get the number of audio items
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem pi = activity.playlist.getItem(i);
						if (pi == null)
							continue;

						String uri = pi.uri;
						// The cancel check in the loop condition lets cancel(true) from onStop end
						// the scan between items.
						boolean isCurrentItem = pi.isSameAs(currentItem);

						if (activity.audioCacheService.isCached(uri))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(uri);
							// A saved record stays saved only while caching is on and its file
							// exists; otherwise it is marked unsaved.
							if (ci.saved)
							{
								if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName)))
								{
									activity.audioCacheService.setSaved(uri, false);
									itemsChanged = true;
								}
							}
							else if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
							{
                                // A finished download becomes saved when its file is present with
                                // caching on; otherwise its status drops to NONE.
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                                {
                                    activity.audioCacheService.setSaved(uri, true);
                                }
                                else
                                	activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                itemsChanged = true;
                            }

							CacheItem.CacheStatus playStatus = ci.status;
							// Queued items are sent for download only with auto-download on, and
							// never for live or non-downloadable items.
							if (autoDownload && playStatus == CacheItem.CacheStatus.QUEUED)
							{
								if (pi.isDownloadable() && !pi.type.isLive())
								{
									activity.audioCacheService.enqueueDownload(pi.uri);
								}
							}
							else if ((playStatus == CacheItem.CacheStatus.PLAYING || playStatus == CacheItem.CacheStatus.STREAMING)
									&& (!servicePlayingCurrentPlaylist || !isCurrentItem))
							{
				                // A record still marked playing or streaming that is not the
				                // player's current item of this list is marked STOPPED.
				                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
				                itemsChanged = true;
							}
						}

                        // The current item's status is set from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (servicePlayingCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheStatus status;
                            // When neither playing nor paused, the loop continues and the status
                            // is left as it is.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    status = CacheItem.CacheStatus.STREAMING;
                                else
                                    status = CacheItem.CacheStatus.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                status = CacheItem.CacheStatus.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setStatus(uri, status);
                            itemsChanged = true;
                        }
                    }
                }
                else
				{
					// Without a player, only saved and downloaded records are checked, by the same
					// rules as above.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem pi = activity.playlist.getItem(i);
						if (pi == null)
							continue;

						String uri = pi.uri;

                        if (activity.audioCacheService.isCached(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.saved)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                                    continue;

                                activity.audioCacheService.setSaved(uri, false);
                            }
                            else
                            {
                                if (ci.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                                {
                                    activity.audioCacheService.setSaved(uri, true);
                                }
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            itemsChanged = true;
                        }
                    }
				}
			}
			else if (activity.playlist != null)
			{
			}
			// Reports whether any record changed, so onPostExecute knows whether to redraw.
			return new Boolean(itemsChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean itemsChanged = (Boolean)result;
			// A cancelled task, or one that changed nothing, leaves the list as drawn.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
		}
	}

    /**
     * Builds share text: the title with any artist, album and year in parentheses, then the uri
     * for a web item; with no title, the uri alone. The result is wrapped in the listening_to
     * string, which is used with an empty text for a null item.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "X", no album, year "1990" gives "Song (X, 1990)";
                // only an album gives "Song (album)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " ";
                    title += "(";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // A web item appends its uri after a space, since a title is present on this path.
                if (!item.isWebUrl())
                    text = title;
                else
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                    text = title;
                }
            }
        }

        // Even with no title and no uri, the listening_to string is still returned, built with an
        // empty text.
        return getString(R.string.listening_to, text);
    }

}
