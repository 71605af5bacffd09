/*
 * Runs a playlist screen for bundled audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, seek, skip, shuffle and repeat requests to a bound
 * AudioService through start-service intents. playerConnection keeps the client playlist and the
 * service's copy in step when it connects, and may autoplay once per launch. Loading and expansion
 * go to Audio216003_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver, which
 * swaps the result into both the screen and the service. The binding and the three local receivers
 * are set up in onStart and released in onStop. Ringtone requests pass through a write-settings
 * check, a storage-permission request and SetRingtoneService, with the pending request held in
 * permissionRequestCode and permissionTrackIndex.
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

/**
 * The adapter calls back into this activity through the two PlaylistAdapter interfaces:
 * onItemClick for row taps and onPopulateItemMenu for long presses. View.OnClickListener covers
 * the control bar buttons wired in onCreate.
 */
public class Audio216003
    extends AndromoActivity
    implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //  Context menu groups; the first three double as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In every group the menu item id carries the track position, because onPopulateItemMenu adds
     * each entry with the position as its item id and onContextItemSelected reads it back.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * The cache and playback groups also take the track position from the item id, and they are
     * dispatched in onContextItemSelected just like the first groups.
     */
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate
     * number space from the menu groups, so sharing the value 2 with MENU_GROUP_NOTIFICATION has
     * no effect. Dialog 3 is the progress dialog, and preparing it is what starts the metadata
     * lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the recorded ringtone request. The value differs from the permission request codes 1
     * to 3, which go to onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean flagEnabled = true;
    /**
     * One checker is shared by every instance. isParentReachable queries it with this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, and used there as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept across recreation under "StatusText" and
     * compared with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Assigned when playerConnection connects and cleared in onDestroy. It is null before the
     * first bind, so nearly every use checks it first.
     */
    private AudioService playerService;
    /**
     * The three receivers are registered in onStart and unregistered and nulled in onStop. The
     * null check in onStart ensures each one is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The context menu cache actions fall back to
     * start-service intents for AudioCacheService while it is missing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    /**
     * Cancelled and cleared in onStop, so no background sync outlives the visible screen.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset while the dialog shows.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the description, restored through a posted scrollTo. It is
     * reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the info dialog. In onPrepareDialog, each optional field that is null or
     * empty hides its heading, divider and text. All of them are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity with dialog 3 still open prepares that dialog again and restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    BaseMetadataTask currentTask;
    /**
     * The value is compared against a track uri in hasNewHtml and kept across recreation under the
     * "LastBad7Html" key. Audio216003StreamInfoListener sets it to a stream whose status page could
     * not be read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. In that
     * case the playlist is loaded from and saved to Audio216003_playlist.json rather than built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first autoplay attempt, whether that attempt happens in playerConnection or in
     * refreshPlaylistView.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, whose expanded action view serves as the progress spinner. It is
     * null before the menu is built and when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can show the spinner once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until OK or cancel closes it.
     * onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The client-side playlist shown by the adapter. It can be replaced by the service's matching
     * copy on connect, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private AudioCacheListener pendingCacheHandle;
    /**
     * These widget references are looked up lazily. onStop nulls trackTitleView and seekBar so
     * that they are found again after the views are rebuilt.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset. onCreate fills it from AppColors, and it is then used for the fallback share
     * label.
     */
    int accentColor = -1;
    /**
     * The menu group (1 to 3) of a ringtone request that is waiting for a permission or settings
     * answer; -1 means nothing is pending. It is saved as "PermissionRequestCode" so the answer
     * still applies after recreation.
     */
    private int permissionRequestCode = -1;
    /**
     * The track position for the pending ringtone request. -1 means none pending.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing another.
     */
    private Toast toast = null;
    /**
     * These starting tints stay in place until applyThemeTint finds a toolbar theme or receives an
     * icon color. The shuffle and repeat indicators are painted inactive, and the other controls
     * active.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested prevents a second bindService
     * call while a bind is still pending. onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries and the share action. All of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The next visibility the blinker applies to the current-time label. It flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity. Lookup callbacks use it
     * to post dialog work back onto the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra on a fresh launch, or -1.
     * It is cleared once used so that a later bind or refresh does not start the track again.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on every (re)connection. It refreshes the controls, resumes the paused blink,
        // reconciles the two playlists and performs at most one pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's service field. playerService can still be null
            // after this line, so every later step checks it.
            playerService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            // Controls are repainted now that position, duration and now-playing text can be read
            // from the service.
            updatePlayerState();

            // If the service is paused on this screen's playlist, the current time starts blinking
            // at once, just as a Paused broadcast would make it.
            if (playerService != null && isPlayingPlaylist() && playerService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            //  Try to sync the playlists between the client and service.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When isSamePlaylist matches, the service's copy replaces the client one.
                    // Both sides then share one object, including its current index and state, and
                    // the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //  Use the service's copy of the same playlist:
                        playlist = servicePlaylist;
                        // The recreate counter and flag are reset every time the activity hands
                        // over or adopts a playlist, as playTrack and the menu actions also do.
                        playerService.recreateCount = 0;
                        playerService.setRecreatePlayer(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    //  Empty or missing playlist in the service, give it ours:
                    playerService.setPlaylist(playlist);
                    // The service had no tracks, so it now holds the client object and the same
                    // reset follows.
                    playerService.recreateCount = 0;
                    playerService.setRecreatePlayer(false);
                }

                // An explicit track from the intent wins over autoPlayOnStart, and both flags are
                // cleared so autoplay runs at most once per launch. A service already playing or
                // paused on this playlist is left as it is, as refreshPlaylistView does.
                if (!playerService.isStopped() && playlist.isSamePlaylist(playerService.getPlaylist())) {
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayTrackIndex >= 0) {
                    // Example: the screen was launched with AutoPlayTrack=3 while the service was
                    // stopped. The middle branch plays track 3 and clears both flags, so a
                    // reconnect after rotation does not start it again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators read the saved preference modes, not the service, so they match what
            // the next playlist build will use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playerService keeps its last reference until onDestroy, so
            // later calls on it still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The same binder pattern as the player, through the service field.
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            // Selects the shared cache file first, then passes this screen's own cache file to
            // mergeAndDelete.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio216003_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A cache handle obtained from the lost connection is discarded.
            pendingCacheHandle = null;
        }
    };

    //  Toggles the current time display while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips visibility, so the label shows and hides on alternate ticks.
                // stopBlinking forces it visible again.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label. It reposts itself only while isPlaying is true, so a pause ends the loop.
     * updatePlayerState starts the loop again when playback runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // -1 means the service has no position. In that branch the bar still gets -1,
                    // which SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        // The repost goes through this seek bar's own handler queue. After onStop
                        // nulls seekBar, the next run skips the update and does not repost.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then the non-empty album, artist and year in parentheses
     * separated by commas, then the uri for web items. Without a title, the uri alone is used.
     * Example: title "Song", no album, artist "A", year "1990" gives "Song (A, 1990)". A null item
     * formats an empty string into listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                // The parentheses appear only if at least one of the three parts is present. The
                // if-chains put a comma before every part except the first one present.
                if (hasAlbum || hasArtist || hasYear) {

                    text += " (";
                    if (hasAlbum) {
                        text += albumName;
                        if (hasArtist) {
                            text += ", " + artistName;
                        }
                        if (hasYear) {
                            text += ", " + yearName;
                        }
                    } else if (hasArtist) {
                        text += artistName;
                        if (hasYear) {
                            text += ", " + yearName;
                        }
                    } else if (hasYear) {
                        text += yearName;
                    }

                    text += ")";
                }

                // Web items add their uri after a space, so the recipient gets a link along with
                // the description.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // A missing title means the uri is the whole text. A null or empty uri becomes an
                // empty string.
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (showing a rationale dialog
     * first when the system says one is due) or, if the permission is already held, sets the sound
     * straight away. The request code equals the menu group, which is how
     * onRequestPermissionsResult maps the answer back to a ringtone type.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {

        // These are stored before any dialog appears, so the positive button and the later
        // permission callback can read them, even after recreation.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final boolean shouldShowRational =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRational) {
                //  We've already requested permission at least once.
                //  Show some rationale to the user:
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests with the stored code. The answer
                                // arrives in onRequestPermissionsResult, which reads the stored
                                // track index.
                                ActivityCompat.requestPermissions(Audio216003.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // settings result cannot replay it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio216003.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // The permission is already held, so the menu group maps straight to its
            // RingtoneManager type. Any other code sets nothing.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished here, so the pending state is cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    //  Have the playlist manager load the saved playlist.
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers by local broadcast: PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
        // makes PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.LOAD", null, this, Audio216003_PlaylistManager.class);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", "Audio216003_playlist.json");
        // The limit is in milliseconds. onCreate passes a day, or 0 while track info is being
        // shown or fetched; onRestart passes a day.
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called when a metadata lookup finishes. It clears the task state immediately, then on the UI
     * thread closes the progress dialog and fills the info fields. With stream metadata, the title
     * gains the stream title after a blank line, and the shoutcast text lists status, listeners,
     * peak, maximum and bitrate. Artist, album and year are emptied, so those rows hide.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    //  Set the track info fields and show the dialog
                    String shoutcast;
                    // The StreamMetadata.empty() instance is compared by reference, as the value
                    // that means no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + metadata.getTitle()
                            : item.title;

                        // A status of 0 reads as offline, and any other value as online.
                        int statusResId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusResId) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and runs onPrepareDialog every time
                    // it is shown, and that is where these fields reach the views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks (Audio216003TrackInfoCallback, Audio216003ShowItemInfo)
     * before dialog 2 is shown: a fresh dialog starts scrolled to the top, as in showTrackInfo.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info callbacks (Audio216003TrackInfoCallback, Audio216003ShowItemInfo): the
     * lookup is over, so nothing is left to cancel or to fetch again after a recreate.
     */
    void endTrackInfoLookup() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL and any other mode
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the client playlist and to the service's playlist, then updates the
     * indicator, saves PLAYLIST_MODE and shows the toast. Switching to SHUFFLE reshuffles the
     * client list, and it reshuffles the service list only when there is no client playlist or
     * hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // The list is redrawn because shuffling can change the order shown.
                adapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no client playlist there is nothing to compare against, so the service list
                // is shuffled on its own.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and the default use the plain icon tinted inactive. ONE_TRACK swaps in the repeat-one
     * icon tinted active. ALL_TRACKS uses the plain icon tinted active, because the later SRC_IN
     * filter replaces the primary-color filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told directly through setRepeatMode, then the client playlist, the indicator
     * and the REPEAT_MODE preference follow. A null or empty toastText shows nothing, which is how
     * the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing is true and the
     * service plays this screen's playlist. Example: the service plays another screen's list, so
     * even playing=true leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    //  Whether the cached file exists on storage.
    private boolean isCachedFileAvailable(String fileName) {
        // The cache service is needed to resolve the stored name to a path. Without it, and for an
        // empty name, every file counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Records the request and offers to open the system screen where this app can be granted
     * permission to modify system settings. The result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which continues with the storage permission step if the grant was
     * made.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the settings page for this application rather
                            // than the general list.
                            intent.setData(Uri.parse("package:id.norlavan.jaipongoffline"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    //  Swap the loaded playlist into the audio service, keeping the current
    //  track position when the service already plays a matching playlist.
    private void swapIntoService(Playlist loadedPlaylist) {
        // When isSame reports that the service playlist differs from the client's but
        // isSamePlaylist matches the loaded one, the loaded copy takes over the service's current
        // track. It first uses the service's own index if that still points at the playing item,
        // otherwise it looks the playing item up by equality and then by uri. If the service list
        // matches neither, the method returns early.
        if (playerService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4, but its current item is now another track,
                    // or the index is -1. The playing item is searched in the loaded list, and if
                    // both lookups fail the index stays -1 and the loaded current index is left
                    // alone.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem track = playerService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the loaded playlist in every branch
                // that reaches this line.
                loadedPlaylist.state = playerService.getState();
            }
            // A service with no playlist of its own also receives the loaded one here.
            playerService.setPlaylist(loadedPlaylist);
            playerService.recreateCount = 0;
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared Toast is created on first use, given the
     * text and shown.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * An iconColor of -1 means no icon color was supplied, so the active tint comes from the
     * toolbar theme's foreground color. The inactive tint is derived from the active one through
     * the same theme, or equals it when there is no toolbar theme. Buttons and time and title text
     * get the active tint, while shuffle and repeat start inactive until their update methods run.
     */
    private void applyThemeTint(int iconColor) {

        if (iconColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarThemeId));
            }
        } else {
            activeTint = iconColor;
        }

        inactiveTint = activeTint;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeId), activeTint);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not live and, for ringtones, the device has a phone radio. Each failed
     * check shows a long toast. On success SetRingtoneService does the work, and its answer comes
     * back as a local broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int trackPosition, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null) {
                    //  Live streams can't be used as sounds:
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // A device reporting PHONE_TYPE_NONE gets no call ringtone, but notification
                    // and alarm sounds are still allowed.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the whole item, the playlist's audio folder and the
                    // RingtoneManager type as extras.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    ringtoneIntent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the client index, hands the playlist to the service and sends the play action with the
     * index. The item is resolved through the adapter, so a position the adapter cannot resolve
     * does nothing. If the service is not bound yet, the same intent also binds it, and
     * onServiceConnected then repaints the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.recreateCount = 0;
            playerService.setRecreatePlayer(false);

            Intent playIntent = new Intent(
                playerService.getPlayAction(),
                null,
                this,
                playerService.getClass()
            );
            playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // The early return skips updatePlayerState, because onServiceConnected calls it once
            // the bind completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds "audio_event" from the activity type in lower case.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, so callers pass on the type they received.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives onStop and
     * recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    //  Have the playlist manager build the playlist from the resource arrays.
    private void expandPlaylist() {
        // A playlist built from only the name, type, saved modes and this class name is placed in
        // the manager before the intent is sent. The manager expands it from the four resource
        // arrays and saves it. The result arrives as PLAYLIST_EXPANDED, and that handler hides the
        // spinner shown here.
        Intent expandIntent = new Intent("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio216003_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio216003/playlist_693658_677140_216003";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio216003_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio216003_track_files);
        expandIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio216003_track_titles);
        expandIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio216003_track_descriptions);
        expandIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio216003_track_types);
        expandIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", "Audio216003_playlist.json");
        // Saving after expansion lets a later launch load the JSON file instead of expanding
        // again.
        expandIntent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the adapter, creating the adapter on the first call, and
     * scrolls to the row stored by savePlaylistState. It then performs the one-time autoplay, but
     * only if the service is already bound; otherwise playerConnection does it on connect.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio216003));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && playerService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // The && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so the condition
                // is false and the paused track is not restarted.
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit track index is used up even when the service state blocked
                // playback.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the start flag is consumed even when nothing played.
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which the list position uses and which is
     * tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.norlavan.jaipongoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF, so with preferences available the playlist and service fallbacks
     * are used only if getPrefs returned null. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        //  Look in shared preferences first:
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                //  Fall back to the current client-side playlist mode:
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                //  Fall back to the current service-side playlist mode:
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works the same way as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        //  Look in shared preferences first:
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                //  Fall back to the current client-side playlist mode:
                playlistMode = playlist.shuffleMode;
            } else if (playerService != null) {
                //  Fall back to the current service-side playlist mode:
                playlistMode = playerService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, so refreshPlaylistView can
     * scroll back to it. With a playlist, it also stores the player state name and the current
     * index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //  True when the service is playing the playlist shown here.
    private boolean isPlayingPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the permission counts
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh entry's action view is what shows the spinner.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            //  The menu isn't ready yet, show it when it is:
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is dropped as well, so a later menu build does not show the spinner
     * again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    //  Set current time and track title again after rotations
    //  or onStop since we keep copies of the widgets.
    private void updatePlayerState() {
        // If the service is missing or plays another playlist, the controls reset to zero and
        // no_track. Otherwise, once the service is prepared, the bar's maximum becomes the
        // duration and both time labels come from the service. An unprepared service leaves the
        // bar at 0 but still enabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is taken from the service only when nothing real is shown yet, so
                    // a title already set by a broadcast or by restored state is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = playerService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (playerService.isPlaying()) {
                        // Starts the one-second polling loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. It seeks only on user drags, and only
                // while this screen's playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Programmatic setProgress calls from the poller and the broadcasts
                            // report fromUser as false and return here, so they never cause a
                            // seek.
                            if (!fromUser || playerService == null) return;

                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                );
                updatePlayPauseButtons(playerService.isPlaying());
            }
        }
    }

    //  Have the playlist manager save the current playlist.
    private void savePlaylist() {
        // The playlist is placed in the manager right before the intent, so the manager saves this
        // exact object. The manager reports back with PLAYLIST_SAVED.
        Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.action.SAVE", null, this,
            Audio216003_PlaylistManager.class);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", "Audio216003_playlist.json");
        Audio216003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Visibility is forced back on because the blinker may have stopped in its hidden phase.
     * Without the time view, the blinker is left running.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPopulateItemMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position, which onContextItemSelected reads back. The
        // info entry and a title header need a non-null item. The ringtone entry also requires
        // phone service, matching the check in setRingtone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio216003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached from here.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user is back from the write-settings screen. If the grant was made and a request is
        // recorded, the flow continues to the storage permission step; if not, the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play resends the current index to the service, or 0 without a
     * playlist. Prev and next go to the service when it plays this playlist; otherwise they only
     * move the client index and redraw the list. Shuffle and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Playback controls:

        if (viewId == R.id.play) {
            // Play does nothing until the service is bound. When it is, the service first receives
            // this screen's playlist, so pressing play switches it away from any other list.
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.recreateCount = 0;
                Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (playerService != null) {
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                //  The playlist being played is the one shown, so let the player go back:
                startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                //  The playlist being played is the one shown, so let the player advance:
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and an unknown mode turns shuffle off.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            switch (playlistMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * The group picks the action and the item id is the track position; an id of -1 goes to the
     * base class. Ringtone groups go through the write-settings step when it is needed, then the
     * storage permission step. A case that ends in break still returns true at the bottom, so a
     * disabled or failed action is reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(MENU_GROUP_RINGTONE, itemId);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSet(MENU_GROUP_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSet(MENU_GROUP_ALARM, itemId);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        // getItem is called with the raw position. A null result produces an error
                        // toast, and no share sheet opens.
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareString = buildListeningText(item);
                            // If the built text comes out empty, the app label fills the
                            // listening_to format instead.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_INFO: {
                //  Show track info:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLive();
                        // The lookup itself starts when the progress dialog is prepared.
                        // onPrepareDialog reads pendingTrackItem to choose the task.
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY_FROM_CACHE: {
                //  Download the track and play it once it's cached:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not match it with an earlier one for the same component.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("id.norlavan.jaipongoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio216003_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.norlavan.jaipongoffline.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist file through the manager.
                        Intent loadIntent = Audio216003_PlaylistManager.createLoadIntent(this, "Audio216003_playlist.json");
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // If getService returns null, an error toast is shown and the action still
                        // counts as handled.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache bound, the download is started directly and passed the
                        // autoplay PendingIntent. Otherwise an AUTOPLAY download intent carries
                        // the same PendingIntent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Downloadable non-live items are enqueued for later, either directly or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_CANCEL: {
                // Cancelling needs the bound cache service, since no intent fallback exists for
                // this action.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the service's current track on this
                // playlist. Any other row falls through and is still reported as handled.
                if (playerService != null && playlist != null
                    && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.recreateCount = 0;
                    playerService.setRecreatePlayer(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (playerService != null && playlist != null
                    && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.recreateCount = 0;
                    playerService.setRecreatePlayer(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    return true;
                }
                break;

            case MENU_GROUP_RESTART:
                // On the playing track, the player seeks to 0 and the saved cache position is
                // reset. On any other track, only the cached position is reset, which needs the
                // cache service. The list is redrawn when something changed.
                if (playerService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.recreateCount = 0;
                        playerService.setRecreatePlayer(false);
                        //  Seek to the start of the playing track:
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemKey(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion goes directly to the bound cache, or through a DELETE intent
                        // when the cache is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons, restores state, then decides where the playlist
     * comes from. If the manager is idle, an expandable playlist is loaded (and expanded if
     * loading fails), while a fixed one is built from resources at once. If the manager is busy,
     * its broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio216003_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) still
            // finds it in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub is hidden so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //  Wire up the player buttons:
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Many methods call recyclerView.getAdapter() directly, so the audio_main layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        //  Restore any saved state
        boolean gettingTrackInfo = false;
        // A saved "ShowingTrackInfo" or a pending item means track info is involved, and that
        // changes the age limit passed to loadPlaylist below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // A stream whose status page failed stays recorded across rotation, so its lookup is
            // not retried.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is written back to the view right away.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            // The track position of the pending ringtone request is stored under
            // "PendingRingtoneType".
            permissionTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after rotation savedInstanceState is non-null, so autoplay is off and the
        // AutoPlayTrack extra is dropped. A cold launch with AutoPlayTrack=2 keeps 2.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        if (!autoPlayOnStart) {
            autoPlayTrackIndex = -1;
        }

        // While the manager is loading or expanding, a second request is not sent;
        // PlaylistManagerReceiver will get the result.
        if (!Audio216003_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio216003_track_types,
                R.array.Audio216003_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                //  While track info is involved only load an existing playlist,
                //  otherwise allow one up to a day old (86400000 ms).
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                //  Build the client side one from the built in resources every time:
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio216003/playlist_693658_677140_216003";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                    R.array.Audio216003_track_files,
                    R.array.Audio216003_track_titles,
                    R.array.Audio216003_track_descriptions,
                    R.array.Audio216003_track_types);
                // A non-expandable playlist is rebuilt from the resource arrays on every create,
                // with the saved modes, and shown immediately.
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio216003_track_types,
                    R.array.Audio216003_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            //  The manager is still expanding, show progress until it's done:
            if (Audio216003_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        //  Allow volume controls to adjust stream playback volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only the rotation is stored; nothing else here reads the display.
            displayRotation = display.getRotation();
        }

        // Until onToolbarSwatchReady supplies an icon color, the tint comes from the toolbar
        // theme.
        applyThemeTint(-1);
    }

    /**
     * The managed-dialog framework calls this once per id and reuses the result until
     * removeDialog. onPrepareDialog fills the content every time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag, so onSaveInstanceState stops
                        // recording its scroll offset.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops it and removes the dialog, so the
                        // next request builds a new one. With no task running, the dialog just
                        // closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // If sharing is disabled, the share action is removed from the menu altogether.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now that the refresh entry is
        // available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup and drops the service reference so no callback touches it after
     * destruction, and stops the paused blink. The bindings and receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Returning false from handled passes the item on to the base class. The shuffle entries apply
     * their mode and still pass the item on. The repeat entries need a playlist before they count
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String shareString = "";
                // The share text prefers the prepared service's now-playing text, followed by the
                // uri for web items. Without a prepared service, it is built from the client's
                // current track. If both give nothing, the app label is used.
                if (playerService != null && playerService.isPrepared()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildListeningText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved every time the screen loses focus, so a
        // later refreshPlaylistView restores them.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, shoutcast, description) is shown
     * or hidden together with its heading and divider, depending on its text. For dialog 3, this
     * is where the lookup starts. Live streams query the remote page unless their uri is the last
     * one that failed; assets and files are read locally.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                //  Set the track info text fields:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoTitle = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoTitle = trackInfoTitle;
                        }
                        textView.setText(infoTitle);
                    }

                    View infoLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    infoLabel = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    infoLabel = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    infoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    infoLabel = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            //  Scroll the description to where the user left it:
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrollTo is limited to the laid-out content height.
                            if (scrollView != null) {
                                 scrollView.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         scrollView.scrollTo(0, trackInfoScrollY);
                                     }
                                 });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The pending item is read once here. A recreated activity reaches this point
                // again through the restored "GettingTrackInfo" value.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        //  Streams are queried remotely unless the last query failed:
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            RemoteInfoTask infoTask = new RemoteInfoTask(new Audio216003StreamInfoListener(this, item));
                            currentTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                            return;
                        }

                        // Example: a stream whose status page failed set lastBadHtml to its uri,
                        // so asking again shows the item's own details without a network request.
                        uiHandler.post(new Audio216003ShowItemInfo(this, item));
                        return;
                    }

                    pendingTrackItem = item;
                    BaseMetadataTask.Listener infoListener = new BaseMetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio216003TrackInfoCallback(this, item));
                        currentTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            String audioFolder = playlist.audioFolder;
                            // Assets live under the playlist's audioFolder when one is set; for
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + assetFileName : assetFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                                uiHandler.post(new Audio216003ShowTrackInfoError(this));
                            }
                            return;
                        }
                    }

                    // Any item that is neither live nor an asset is read as a file by its uri.
                    FileInfoTask fileTask = new FileInfoTask(new Audio216003TrackInfoCallback(this, item));
                    currentTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                //  The item is missing so there is nothing to get.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so they always follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group from ensureStoragePermission, and the track position
     * comes from the recorded field, which survives recreation. A denial sets nothing. Every
     * answer clears the pending request, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist re-reads the manager's status.
     * EXPANDED triggers a fresh expansion, SAVED a load limited to a day's age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio216003_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog shows; otherwise
     * the key is left out and onCreate falls back to 0. The permission pair is saved so that an
     * answer arriving after recreation still finds its request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingRingtoneType", permissionTrackIndex);
    }

    /**
     * Binds AudioService once per start and stop cycle and registers the three local receivers.
     * updatePlayerState then repaints the controls from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        // A bind still pending from playTrack counts as requested, so no second bind is made.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("id.norlavan.jaipongoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with CATEGORY_DEFAULT on the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.norlavan.jaipongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.norlavan.jaipongoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.norlavan.jaipongoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.norlavan.jaipongoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.norlavan.jaipongoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds, and unregisters the receivers. Nulling trackTitleView and seekBar forces
     * fresh lookups on the next start, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio216003_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset together, so the next onStart binds again. A bind still pending is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A toolbar color of -1 leaves the controls bar background unchanged. The icon color always
     * goes to applyThemeTint, where -1 selects the theme's foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeTint(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results. The success and error actions are both matched, and
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.norlavan.jaipongoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the saved modes, sync it into the service and redraw. LOADED also saves it
     * back and restores the player state and pause blink; EXPANDED hides the spinner. NOT_LOADED
     * falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Hand the new playlist to the service only when it has none
                //  or is playing a matching one.
                boolean swapped = true;
                // swapped is decided before the client playlist changes: it is true when the
                // service has no playlist, or the same one as the old client list. Example: the
                // service plays another screen's list, so swapped is false and only
                // swapIntoService's own checks apply.
                if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    swapped = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio216003_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    swapIntoService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist is written back through the manager, so the file
                    // reflects the modes applied here.
                    savePlaylist();

                    if (swapped) {
                        playerService.setPlaylist(playlist);
                        playerService.recreateCount = 0;
                    }

                    updatePlayerState();

                    if (playerService != null && isPlayingPlaylist()
                        && playerService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved, or it was too old, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean swapped = true;
                if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    swapped = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio216003_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    swapIntoService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (swapped) {
                        playerService.setPlaylist(playlist);
                        playerService.recreateCount = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do once saved.
            } else if ("id.norlavan.jaipongoffline.Audio216003.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING needs
                    // action, which is to hide the spinner shown by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //  Receives broadcasts about cached audio operations.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //  Handles broadcasts having to do with audio stream operations.
    //  Registered in onStart() and unregistered in onStop().
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are ignored entirely unless the shown playlist is the one playing, so
         * another screen's playback leaves these controls untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Ignore broadcasts unless the shown playlist is the one playing.
            if (!isPlayingPlaylist()) return;

            if ("id.norlavan.jaipongoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.norlavan.jaipongoffline.extra.STATE");
                intent.getIntExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);

                // A null or unknown STATE extra makes valueOf throw.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows pause at once and zeroes the time, so the controls reflect
                    // the new track before it starts.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerState restarts the one-second polling loop for the new
                        // track.
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.norlavan.jaipongoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("id.norlavan.jaipongoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("id.norlavan.jaipongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.norlavan.jaipongoffline.extra.NOW_PLAYING_TEXT");
                // Empty text maps to no_track. While the player is stopped and a real title is
                // shown, new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.State.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("id.norlavan.jaipongoffline.broadcast.TRACK_CHANGED".equals(action)) {
                //  Nothing to do on track changes.
            } else if ("id.norlavan.jaipongoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("id.norlavan.jaipongoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //  Brings the cache status of each playlist track in line with the
    //  cached files and the player state.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The task runs on a background thread over the activity's playlist and cache service.
         * Saved entries whose file is gone lose the saved mark; DOWNLOADED entries become saved or
         * NONE depending on the file; queued entries are re-enqueued when auto download is on;
         * stale PLAYING or STREAMING marks become STOPPED. This field must be set before execute.
         */
        Audio216003 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enqueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    // When the client list matches the service's, the service's current item is
                    // the one row whose status follows the player.
                    boolean copyOfServiceOne = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentSelectedItem = copyOfServiceOne ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemKey = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentSelectedItem);
                        if (activity.cacheService.isCached(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                            // A saved entry stays saved only while caching is on and its file
                            // still exists.
                            if (cacheItem.saved) {
                                //  Unmark saved items whose file is gone:
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setSaved(itemKey, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(itemKey, true);
                                } else {
                                    activity.cacheService.setStatus(itemKey, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued entries are requeued only for downloadable, non-live items,
                            // and only with auto download enabled.
                            if (enqueueEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                (!copyOfServiceOne || !isCurrentItem)) {
                                activity.cacheService.setStatus(itemKey, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }

                        if (copyOfServiceOne && isCurrentItem) {
                            CacheItem.CacheStatus playerStatus;
                            if (activity.playerService.isPlaying()) {
                                playerStatus = activity.playerService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;
                            } else if (activity.playerService.isPaused()) {
                                playerStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // existing status.
                                continue;
                            }

                            activity.cacheService.setStatus(itemKey, playerStatus);
                            updated = true;
                        }
                    }
                } else {
                    // Without a player, only the saved and downloaded reconciliation runs. The
                    // continue statements skip rows that need no change, so updated is set only
                    // when something was written.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemKey = item.uri;
                        if (activity.cacheService.isCached(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                            if (cacheItem.saved) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(itemKey, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(itemKey, true);
                                } else {
                                    activity.cacheService.setStatus(itemKey, CacheItem.CacheStatus.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            // The flag is boxed because AsyncTask's untyped result is an Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled run, or one that changed nothing, skips the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
