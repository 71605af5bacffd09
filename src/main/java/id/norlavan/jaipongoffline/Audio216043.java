/*
 * Shows this screen's track list in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, seek, shuffle and repeat. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by the
 * Audio216043_PlaylistManager service, whose local broadcasts hand the result back through
 * PlaylistManagerReceiver. The `playlist` and `audioService` fields are shared by nearly every
 * method: onServiceConnected and the receivers keep the activity's playlist and the service's
 * playlist in step, and may adopt one object for both. onStart binds and registers the receivers,
 * and onStop unbinds and unregisters them, so service state is read only between those calls.
 * Per-track context actions cover track info dialogs, downloads, sharing, and setting a track as
 * ringtone, notification or alarm sound after the WRITE_SETTINGS and storage permission steps.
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
 * Uses PlaylistManager to load the playlist and plays its tracks in AudioService.
 */

public class Audio216043 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached using the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    // Colors
    private int toolbarColor;
    /**
     * -1 means the accent colour has not been read yet. onCreate fills it from AppColors only
     * while it is still -1. The share actions then pass it to AppColors.getLabel to build their
     * fallback text.
     */
    int accentColor = -1;

    // RecyclerView, list, Adapter
    protected RecyclerView recyclerView;
    /**
     * Kept in a field because refreshList scrolls it to the saved "listIndex" preference and
     * savePlaybackState reads its first fully visible row back into that preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's copy of the track list. onServiceConnected may replace it with the service's
     * own object, and the PlaylistManagerReceiver may replace it with the manager's loaded one.
     * Code that holds an older reference can therefore be looking at a different object.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must go through the manager service
     * (load, expand, save) instead of being built directly in onCreate. It is saved across
     * restarts, and onRestart and onStop only talk to the manager while it is set.
     */
    private boolean playlistExpandable;

    // Toolbar
    private ImageButton playButton, pauseButton;
    /**
     * The views are looked up lazily and cached. titleView is reset to null in playTrackAt and
     * onStop, so the next setTrackTitle call looks it up again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared against the no_track string to decide whether a real
     * title is on screen.
     */
    private String statusText;
    /**
     * Null whenever the refresh action was removed from the menu or the menu has not been created
     * yet. startRefreshSpinner then defers through progressPending instead of touching it.
     */
    private MenuItem refreshItem;

    // Ringtone and notification permissions
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Values 1 to 3 serve both as runtime-permission request codes and as the keys that
     * onRequestPermissionsResult and ensureStoragePermissionThenSet map to a RingtoneManager sound
     * type.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system Write Settings screen. It is matched in onActivityResult and
     * kept apart from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Both fields are -1 when nothing is pending. They carry the chosen sound kind and track
     * position across the Write Settings screen and the permission dialog. They are saved in the
     * instance state, so the request can resume after the activity is recreated.
     */
    private int pendingPermissionRequest = -1;
    private int permissionTrackIndex = -1;

    private AudioCacheListener serviceHandle;
    /**
     * Each receiver field is non-null only while registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so each
     * receiver is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made in settings takes effect
     * the next time the screen is shown.
     */
    private StreamMode streamType = StreamMode.STREAM;

    // Creating only one toast so they can be cancelled
    private Toast toast = null;

    // Tints for shuffle and repeat indicators
    private int toolbarIconColor = -536870913;
    /**
     * Both tints start at the same value. applyToolbarTheme replaces them with theme colours, and
     * the indicator methods pick between them by mode.
     */
    private int inactiveTint = -536870913;

    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once
     * refreshList or onServiceConnected has either started playback or decided not to.
     */
    private boolean autoPlayPending;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
     * onStart from binding twice, and it lets onStop unbind a connection that has not been
     * delivered yet.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. While audioCacheService is null, the download and delete
     * context actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;

    // Preferences
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context-menu entries onPopulateItemMenu adds. onContextItemSelected
     * checks them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinking current time while paused
    private boolean timeVisible = false;

    /**
     * Whether onCreateOptionsMenu keeps the refresh action. It is set when the playlist is
     * expandable and saved across restarts.
     */
    private boolean needRefreshAction;

    // UI updates
    private final Handler handler = new Handler();

    // Track info
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it from the live view,
     * and onPrepareDialog reapplies it through a posted scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    AudioItem gettingTrackInfo;    // Audio file for which track info is retrieved
    BaseMetadataTask metadataTask; // Task for obtaining stream metadata or file info in the background

    /**
     * Compared in isNewHtml, so a live stream whose metadata lookup failed is not queried again.
     * The track-info dialog shows the item's own data for it instead. volatile makes a write from
     * another thread visible to later reads.
     */
    volatile String lastBadHtml;   // Last source for which the task failed to get metadata

    // Screen orientation
    private boolean retainingConfig; // Activity is being restarted but objects are being retained
    /**
     * -1 until onCreate reads the current display rotation.
     */
    private int lastRotation = -1;

    // Track index to play, passed in the starting intent of a fresh start
    private int autoPlayTrack = -1;

    // Start refresh spinner when the action bar is ready
    private boolean progressPending;

    // =============================================================================================
    // Activity
    // =============================================================================================


    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int darkMutedColor) {

        // Color the control panel
        if (darkVibrantColor != -1) {
            // -1 means no vibrant colour was found, so the control panel keeps its layout
            // background.
            toolbarColor = darkVibrantColor;
            LinearLayout llMediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMediaControls != null) {
                llMediaControls.setBackgroundColor(toolbarColor);
            }
        }
        // The muted swatch becomes the icon colour. When it is -1, applyToolbarTheme falls back to
        // the theme's foreground colour.
        applyToolbarTheme(darkMutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Every key written here has a matching read in onCreate. The "PendingPermissionCode" key
        // holds the track position, not a request code.
        super.onSaveInstanceState(savedState);

        // A non-null value means a track-info lookup was still running. onCreate reads that as
        // "refreshing" and reloads the playlist with a zero max age.
        if (gettingTrackInfo != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's live ScrollView only while the dialog is
        // showing. Otherwise the last stored value is written unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY(); // Save scroll position
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
        savedState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        savedState.putInt("PendingPermissionCode", permissionTrackIndex);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Must be set before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio216043_activity_title);

        // Instantiate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub. With NO_ID, the inflated root keeps the id given
        // in its own layout, which later findViewById(R.id.music_controls) lookups depend on. If
        // nothing is inflated, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up Play and Pause button handlers
        if (playButton == null) {
            // The fields may already hold the buttons, so they are looked up only when null.
            // updatePlayButtons uses the same lazy lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev and Next buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle mode indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Repeat mode indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout of
        // the whole view when items change.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; an accent colour that is already set is kept.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        // Initialize based on previously saved state
        boolean refreshing, restoringState = false;
        // Restoring after a restart: the track-info fields, title text, spinner and refresh flags,
        // and any pending permission step come back from the keys written in onSaveInstanceState.
        if (savedState != null) {

            // Restore data saved in onSaveInstanceState()
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");

            this.gettingTrackInfo = savedState.getParcelable("GettingTrackInfo");
            // true when a track-info lookup was interrupted. The playlist load below then uses a
            // zero max age, so a fresh copy is read.
            refreshing = (this.gettingTrackInfo != null);

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedState.getString("StatusText");
            // Puts the last title back on the control bar before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedState.getInt("PendingPermissionRequest", -1);
            permissionTrackIndex = savedState.getInt("PendingPermissionCode", -1);

            restoringState = true;

        } else {
            refreshing = false;
        }

        // Automatically play a track or the playlist based on the starting intent
        boolean fromNotification = false;
        // "AutoPlayTrack" names a track index to start, or -1 for none. "fromNotification" marks a
        // launch from the player notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh start that was not launched from the notification.
        // Example: after a rotation, restoringState is true; after a notification tap,
        // fromNotification is true. Either way the track already playing is not restarted, and
        // autoPlayTrack is forced back to -1.
        autoPlayPending = !restoringState && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // While the manager is still loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio216043_PlaylistManager.isLoadingOrExpanding(this)) {

            // Load a new or saved playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio216043_track_types,
                    R.array.Audio216043_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The default max age is 86,400,000 ms, one day. It drops to 0 when a track-info
                // dialog was showing or a lookup was interrupted, so those cases always reload.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || refreshing) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Built directly from the resources, taking shuffle and repeat modes from the
                // saved preferences and tagging the playlist with this class's name.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio216043/playlist_693658_677140_216043";
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio216043_track_files,
                        R.array.Audio216043_track_titles,
                        R.array.Audio216043_track_descriptions,
                        R.array.Audio216043_track_types);
                tracksBuilder.type = Playlist.Type.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                this.playlist = tracksBuilder.build();
                // Installs the adapter and may start auto-play, if the service is already
                // connected.
                refreshList();
            }

        } else {
            // Without saved state the flags would stay false, so they are recomputed from the
            // resources. With saved state they were already restored above.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio216043_track_types, R.array.Audio216043_track_files);
            }
            // The menu usually does not exist yet, so this only sets progressPending.
            // onCreateOptionsMenu starts the spinner later.
            if (Audio216043_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow user to change volume using volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen orientation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation is recorded only when a display is
        // available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the icons take the theme's foreground colour until onToolbarSwatchReady
        // supplies a palette colour.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu resource file
        MenuInflater inflater = getMenuInflater();

        // Show the Share menu item as an action that appears in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown as an action-bar icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Storing it here lets a spinner
        // request deferred through progressPending start now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start rotating the action
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPopulateItemMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and its item id carries the playlist position. onContextItemSelected decodes
        // both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio, matching
            // the check in setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position put there by onPopulateItemMenu. -1 marks an
        // item that did not come from that menu, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: remembers the item in gettingTrackInfo and shows the progress dialog (id
            // 3). onPrepareDialog starts the metadata lookup from that field.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Sound actions (groups 1 to 3) first need WRITE_SETTINGS. If it is granted, the
            // storage-permission step follows at once. Otherwise the request and position are
            // stored and the user is sent to the Write Settings screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(ALARM_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            // Shares a plain-text description of the selected track. If the built text is empty,
            // the app label is used instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String playingText = buildNowPlayingText(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track and plays it when done. Only downloadable, non-live items
            // qualify.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        // The play intent carries everything needed to start this track later: its
                        // index, player type 0, the playlist id, the manager's action prefix, an
                        // optional title, and a PendingIntent that sends the manager's load
                        // request for the saved playlist file.
                        Intent playIntent = new Intent("id.norlavan.jaipongoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio216043_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.norlavan.jaipongoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio216043_PlaylistManager.createLoadIntent(this,
                                "Audio216043_playlist.json");
                        playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the autoplay flag and the pending play intent starts
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", true);
                                intent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("id.norlavan.jaipongoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track. The recreate counters are reset before each command, as on every
            // other path that drives the service.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.recreateCount = 0;
                    audioService.setRecreatePlayer(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.recreateCount = 0;
                    audioService.setRecreatePlayer(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind: for the current track, playback seeks to 0 and the cached resume position is
            // reset. For any other track, only the cached position is set to 0, which needs the
            // cache service. The list is redrawn only if something changed.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.recreateCount = 0;
                        audioService.setRecreatePlayer(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemKey(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemKey(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the downloaded copy, directly through the bound cache service or with a
            // DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("id.norlavan.jaipongoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.norlavan.jaipongoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Highlight the selected shuffle menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = subItem.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Highlight the selected repeat menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode the switch does not name, checks the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subItem.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Set for items handled here. Items left false are passed on to the superclass afterwards.
        boolean changed = false;

        switch (item.getItemId()) {
            // savePlaybackState runs first, so the list position and current track are stored
            // before the manager rebuilds the playlist.
            case R.id.refresh:

                // Make sure data from player is saved in playlist
                savePlaybackState();

                // User selected menu item to refresh playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                changed = true;
                break;

            case R.id.share:

                // Get player's current track or the current item in the playlist
                String playingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    playingText = buildNowPlayingText(audioItem);
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                changed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;

            // The shuffle entries leave changed false, so after the mode is set the item also goes
            // to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries take effect only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                changed = true;
                break;

            default:
                break;
        }

        // If the selected item was not handled here, let superclass handle it
        if (!changed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true; // Item successfully handled
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. EXPANDED makes the manager expand and save again,
        // SAVED reloads the file with a one-day max age, and any other status changes nothing.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio216043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Expand playlist and write results to data file
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // Load the expanded playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and current track every time the screen loses focus, so
        // refreshList can scroll back after a restart.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding, so two writes of
            // the same file are not started.
            if (!Audio216043_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service, also while the bind is still pending
        if (serviceBound || bindPending) {
            // Unbinds even when only bindPending is set, so a connection still being set up is
            // released too.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping seekBar also ends positionUpdater's loop, because the updater reschedules
        // itself only while seekBar is non-null.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {

        // Cancels a running metadata lookup and clears the service reference. positionUpdater
        // checks that reference, so a tick that is still queued does nothing.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refresh these in case user changed settings
        streamType = PodcastPreferences.getStreamMode(this);

        // Binds at most once. The START intent with player type 0 goes to bindService only;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("id.norlavan.jaipongoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService: state, now-playing text, position, track
            // change and errors. They are routed to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("id.norlavan.jaipongoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.norlavan.jaipongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.norlavan.jaipongoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.norlavan.jaipongoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.norlavan.jaipongoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.norlavan.jaipongoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The manager's result broadcasts for loading, saving and expanding. They are routed
            // to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update with data received from service
        updateSeekBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not consulted; canWriteSettings asks the system directly. If the right was
        // granted and a request was stored, the storage step continues with the saved kind and
        // position. Otherwise the stored request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {

            // Returned from Write Settings screen
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermissionThenSet(pendingPermissionRequest, permissionTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                permissionTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that objects are being kept across a configuration change; onPause sets the flag
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Re-runs the content ad placement once the delayed ad is ready.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // =============================================================================================
    // Blinker
    // =============================================================================================

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible, making the
            // paused position blink. timeVisible holds the state for the next tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    void stopBlinking() {
        // Leaves the time view visible whenever blinking ends. It does nothing before the view has
        // been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio216043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // =============================================================================================
    // AudioService
    // =============================================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through service.get(). Later checks allow that result
            // to be null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();

            // If paused, start blinking the current time text view
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Copy playlist info from activity to service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets the activity's playlist. If the service already holds the
                // same playlist, the activity adopts the service's object and gives it to the
                // adapter, so both share current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.recreateCount = 0;
                    audioService.setRecreatePlayer(false);
                } else {

                    // Use the service's playlist if it is the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.recreateCount = 0;
                        audioService.setRecreatePlayer(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Play the requested track, or the first track when auto-playing, unless the
                // service is already playing or paused on this playlist, as in refreshList
                if (!audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0); // Start the playlist's first track
                        autoPlayPending = false;
                    }
                }
            }

            // Update shuffle and repeat indicators
            setShuffleIndicatorTint(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept; only the bound flag is cleared, and onStart binds again the
            // next time the screen starts.
            serviceBound = false;
        }
    };

    // =============================================================================================
    // Audio cache
    // =============================================================================================

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // selectCache is called before mergeAndDelete, so the service has chosen its cache
            // file before the second file name is passed in.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio216043_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceHandle = null;
        }
    };

    // =============================================================================================
    // Methods
    // =============================================================================================

    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio216043));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Restores the row saved by savePlaybackState; 0 when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play from a list refresh happens only while the service is stopped, or is paused
        // on a different playlist, so a track the user is already playing is not interrupted.
        if (playlist != null && audioService != null) {

            // Play the requested track if the service is stopped, or paused on another playlist
            if (autoPlayTrack >= 0) {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {

                // With nothing pending there is nothing to start. If the service is not connected
                // yet, this whole block is skipped and the flags stay set for onServiceConnected.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }


    private void playTrackAt(int index) {

        if (playlist != null) {
            // The selection is recorded even when the service is missing, so the list and a later
            // play press use this index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Without an adapter item at this index, or without a service, nothing is sent.
        if (audioItem == null || audioService == null) {
            return;
        }

        // Call service to start playing track at desired index
        audioService.setPlaylist(playlist);
        audioService.recreateCount = 0;
        audioService.setRecreatePlayer(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Forces setTrackTitle to look the title view up again.
        titleView = null;

        // Wait for service to notify of changes
        if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    private void setTrackTitle(String title) {
        // Stored before the view check, so the text survives in statusText even when the control
        // bar is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean isCacheFileReady(String fileName) {
        // False when the cache service is unbound or the name is null or empty. Otherwise true
        // only if a file exists at the service's cached path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // =============================================================================================
    // BroadcastReceivers
    // =============================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to the playlist shown in this activity
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("id.norlavan.jaipongoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("id.norlavan.jaipongoffline.extra.STATE");
                intent.getIntExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not an AudioService.State name.
                AudioService.State playbackState = AudioService.State.valueOf(stateExtra);
                switch (playbackState) {
                    // Stopped clears the title, unless it already shows the no_track placeholder,
                    // and resets the bar.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's title and the pause button, and resets
                    // progress to 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar also reposts positionUpdater, so the once-a-second ticking
                    // resumes.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // After every state change the rows are redrawn, so per-track state indicators
                // match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.norlavan.jaipongoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra carries the playback position, used both as seek-bar progress and
                    // as formatted time.
                    int position = intent.getIntExtra("id.norlavan.jaipongoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("id.norlavan.jaipongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("id.norlavan.jaipongoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. A real title arriving while the player is
                // stopped and a title is shown is blanked instead. Example: stopped with "Song" on
                // screen, new text "Other" becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("id.norlavan.jaipongoffline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("id.norlavan.jaipongoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("id.norlavan.jaipongoffline.extra.ERROR_MESSAGE");
                // Errors replace the track title; a missing message leaves the title as it was.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("id.norlavan.jaipongoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            int tint;

            // OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain one, both with the active icon colour. The final
            // setColorFilter applies the chosen tint, and the default path returns after applying
            // its own.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = toolbarIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = toolbarIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleIndicatorTint(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            int tint;

            // SHUFFLE keeps whatever drawable is set and changes only the tint to the active
            // colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;

                case SHUFFLE:
                    tint = toolbarIconColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean playing) {

        boolean forSamePlaylist = isPlayingCurrentPlaylist();
        // A playing service counts only if it holds this playlist. Example: another screen's
        // playlist playing gives playing=false, so the play button shows here.
        playing = playing && forSamePlaylist;

        // Hide play button and show pause button while playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    // Returns true if the source differs from the last one that failed
    private boolean isNewHtml(String html) {
        // null is never new. Any other source counts as new unless it equals the last failed one.
        return html != null && !html.equals(lastBadHtml);
    }

    // =============================================================================================
    // Play control
    // =============================================================================================

    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored; NO_POSITION, as with an empty list, falls back to
        // 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                // Save list index
                editor.putInt("listIndex", listIndex);

                // Save current track
                if (playlist != null) {
                    // The player state name and current index are stored next to the list
                    // position. commit writes synchronously before onPause returns.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void updateSeekBar() {

        // Looked up on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Update text fields and seek bar based on what's current in audioService
        if (audioService != null && isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(true);

            // The bar is filled from the service only once the track is prepared. Before that it
            // stays enabled at 0.
            if (audioService.isPrepared()) {

                // Let user drag seek bar throughout track's duration
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view is not cached, no title is stored, or
                // the no_track placeholder is shown, so a newer broadcast title is not
                // overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set current position
                int currentPosition = audioService.getPosition();
                String formattedTime;

                // -1 from the service means no known position or duration, shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    formattedTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    formattedTime = "0:00";
                }
                setCurrentTimeText(formattedTime);

                // Set total duration
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    formattedTime = TimeFormatter.format(totalDuration);
                } else {
                    formattedTime = "0:00";
                }
                setTotalTimeText(formattedTime);

                // Start updating progress bar
                if (audioService.isPlaying()) {
                    // Starts positionUpdater, which keeps reposting itself once a second while the
                    // service plays.
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Dragging seeks the service only while it holds this playlist; the time text follows
            // the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Update time while user drags seek bar
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());

        } else {

            // Another playlist is playing or the service is gone
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Runs on the main UI thread once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {

            // Stops rescheduling once the service reference is cleared (onDestroy), seekBar is
            // dropped (onStop), or playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 shows track info. Its inflated view is kept in trackInfoView, where
                // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. OK and
                // cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                // Dialog 3 is the indeterminate "getting track info" progress. Cancelling it stops
                // the running lookup and removes the dialog, so the next request creates a new
                // one; with no task running, cancel changes no fields.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the info dialog only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title string.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View folderHeading = trackInfoView.findViewById(R.id.artist_heading);
            View folderLine = trackInfoView.findViewById(R.id.artist_line);
            TextView ownerTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty, and is hidden otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (folderHeading != null) folderHeading.setVisibility(View.VISIBLE);
                if (folderLine != null) folderLine.setVisibility(View.VISIBLE);
                if (ownerTextView != null) {
                    ownerTextView.setText(trackInfoArtist);
                    ownerTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (folderHeading != null) folderHeading.setVisibility(View.GONE);
                if (folderLine != null) folderLine.setVisibility(View.GONE);
                if (ownerTextView != null) ownerTextView.setVisibility(View.GONE);
            }

            folderHeading = trackInfoView.findViewById(R.id.album_heading);
            folderLine = trackInfoView.findViewById(R.id.album_line);
            ownerTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (folderHeading != null) folderHeading.setVisibility(View.VISIBLE);
                if (folderLine != null) folderLine.setVisibility(View.VISIBLE);
                if (ownerTextView != null) {
                    ownerTextView.setText(trackInfoAlbum);
                    ownerTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (folderHeading != null) folderHeading.setVisibility(View.GONE);
                if (folderLine != null) folderLine.setVisibility(View.GONE);
                if (ownerTextView != null) ownerTextView.setVisibility(View.GONE);
            }

            folderHeading = trackInfoView.findViewById(R.id.year_heading);
            folderLine = trackInfoView.findViewById(R.id.year_line);
            ownerTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (folderHeading != null) folderHeading.setVisibility(View.VISIBLE);
                if (folderLine != null) folderLine.setVisibility(View.VISIBLE);
                if (ownerTextView != null) {
                    ownerTextView.setText(trackInfoYear);
                    ownerTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (folderHeading != null) folderHeading.setVisibility(View.GONE);
                if (folderLine != null) folderLine.setVisibility(View.GONE);
                if (ownerTextView != null) ownerTextView.setVisibility(View.GONE);
            }

            folderHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            folderLine = trackInfoView.findViewById(R.id.shoutcast_line);
            ownerTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (folderHeading != null) folderHeading.setVisibility(View.VISIBLE);
                if (folderLine != null) folderLine.setVisibility(View.VISIBLE);
                if (ownerTextView != null) {
                    ownerTextView.setText(trackInfoShoutcast);
                    ownerTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (folderHeading != null) folderHeading.setVisibility(View.GONE);
                if (folderLine != null) folderLine.setVisibility(View.GONE);
                if (ownerTextView != null) ownerTextView.setVisibility(View.GONE);
            }

            folderHeading = trackInfoView.findViewById(R.id.description_heading);
            folderLine = trackInfoView.findViewById(R.id.description_line);
            ownerTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (folderHeading != null) folderHeading.setVisibility(View.VISIBLE);
                if (folderLine != null) folderLine.setVisibility(View.VISIBLE);
                if (ownerTextView != null) {
                    ownerTextView.setText(trackInfoDescription);
                    ownerTextView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would land on a shorter view.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (folderHeading != null) folderHeading.setVisibility(View.GONE);
                if (folderLine != null) folderLine.setVisibility(View.GONE);
                if (ownerTextView != null) ownerTextView.setVisibility(View.GONE);
            }

        } else if (id == 3) {
            // Dialog 3 starts the lookup for the item chosen in the context menu. Live streams
            // query the remote source; files and assets are read locally.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {

                    // A stream whose last lookup failed is not queried again; the item's own data
                    // is shown through Audio216043ShowItemInfo.
                    if (!isNewHtml(audioItem.uri)) {
                        handler.post(new Audio216043ShowItemInfo(this, audioItem));
                        return;
                    }
                    AsyncResult listener = new AsyncResult() {
                        @Override
                        public void onAsyncSuccess(Object result) {
                            if (result instanceof StreamMetadata) {
                                showTrackInfo(audioItem, (StreamMetadata) result);
                            }
                        }

                        @Override
                        public void onAsyncFailure(final String message) {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            lastBadHtml = audioItem.uri;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (message != null && message.trim().length() > 0) {
                                            Toast.makeText(Audio216043.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    RemoteInfoTask task = new RemoteInfoTask(new Audio216043StreamInfoListener(this, audioItem));
                    // Stored first so cancelling the progress dialog can stop the task.
                    metadataTask = task;
                    task.execute(new String[]{audioItem.uri});

                } else {

                    AsyncResult listener = new AsyncResult() {
                        @Override
                        public void onAsyncSuccess(Object result) {
                            if (result instanceof StreamMetadata) {
                                showTrackInfo(audioItem, (StreamMetadata) result);
                            }
                        }

                        @Override
                        public void onAsyncFailure(final String message) {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (message != null && message.trim().length() > 0) {
                                            Toast.makeText(Audio216043.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(new Audio216043TrackInfoCallback(this, audioItem));
                        metadataTask = task;
                        try {
                            // Asset paths get the playlist's audio folder in front when one is
                            // set. Example: folder "songs" and uri "a.mp3" open "songs/a.mp3".
                            String fromUri = audioItem.uri;
                            String folder = playlist.audioFolder;
                            if (folder != null && !"".equals(folder)) {
                                fromUri = folder + "/" + fromUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio216043.this,
                                                getString(R.string.cannot_open_file, audioItem.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {

                        // Non-asset files are read from their uri by FileInfoTask.
                        FileInfoTask task = new FileInfoTask(new Audio216043TrackInfoCallback(this, audioItem));
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item was stored, for example after a restart without a saved one, so the
                // progress dialog is removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio216043.this, getString(R.string.error_no_track_available),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted code sets the remembered track as its matching sound type. Example: code 2
        // granted with permissionTrackIndex 5 calls setAsSound(5, TYPE_NOTIFICATION).
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear any pending permission request
        pendingPermissionRequest = -1;
        permissionTrackIndex = -1;
    }

    private boolean canWriteSettings() {

        // WRITE_SETTINGS needs a runtime check from Android 6.0 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android 6.0 the right is granted at install time, so only newer versions ask
            // the system.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers tell them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stored before the dialog, so onActivityResult can resume with the same request and
        // track.
        this.pendingPermissionRequest = requestCode;
        this.permissionTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen for granting this package permission to write
                        // settings. The result comes back to onActivityResult under request code
                        // 50.
                        intent.setData(Uri.parse("package:id.norlavan.jaipongoffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private void ensureStoragePermissionThenSet(int requestCode, int position) {
        // Recorded first, so the rationale dialog and onRequestPermissionsResult can reach the
        // request and position.
        this.pendingPermissionRequest = requestCode;
        this.permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // With storage access already granted, the sound is set right away and the pending
            // request cleared.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            permissionTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds this call's request
                                        // code here, so the result comes back under the same 1 to
                                        // 3 code.
                                        ActivityCompat.requestPermissions(
                                                Audio216043.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                permissionTrackIndex = -1;
                            }
                        });

            } else {

                // Request the permission. The result will be received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by setAsSound are expected; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    // =============================================================================================
    // User interface event handlers
    // =============================================================================================

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:

                // Play gives the service this playlist and starts the current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.recreateCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("id.norlavan.jaipongoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // Prev and next go to the service when it holds this playlist. Otherwise only the
                // activity's selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
                // each step.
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
                break;

            default:
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String okMessage) {
        // Service, playlist, indicator and the "REPEAT_MODE" preference are all updated, so
        // getRepeatMode returns the new mode on the next read. A null message, as from the options
        // menu, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (okMessage != null && okMessage.length() > 0) {
            showToast(okMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String okMessage) {

        // Set shuffle mode for the activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles the activity's list; switching to SEQUENTIAL
                // only changes the mode.
                playlist.shuffle();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Set shuffle mode for service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the service's playlist again if it has the same tracks as the activity's
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports that it
                // differs from the activity's. When both share one object, it is not reshuffled
                // after the shuffle just above.
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator tint
        setShuffleIndicatorTint(shuffleMode);

        // Update saved shuffle mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved under "PLAYLIST_MODE", which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (okMessage != null && okMessage.length() > 0) {
            showToast(okMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The saved name wins, with OFF as its default; valueOf throws if the stored name is
            // not a RepeatMode. The playlist and service are consulted only when no preferences
            // object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the activity's
        // own getPreferences file that holds the list position.
        return getSharedPreferences("id.norlavan.jaipongoffline.AudioActivity", Context.MODE_PRIVATE);
    }


    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData) {

        // Lookup state is cleared immediately. The dialog work is posted to the handler, so it
        // runs on the thread that owns the handler.
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3); // Remove progress dialog

                    // Null or empty metadata keeps just the item's title, with no stream section.
                    if (metaData != null && metaData != StreamMetadata.empty()) {
                        String lineEnding = System.getProperty("line.separator");

                        // A stream title is appended after a blank line. Example: item "Radio" and
                        // stream title "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = metaData.getTitle().length() > 0 ?
                                audioItem.title + lineEnding + lineEnding +
                                        metaData.getTitle() : audioItem.title;

                        // Five lines: online or offline (status 0 counts as offline), current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast =
                                getString(metaData.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineEnding +
                                        getString(R.string.metadata_current_listeners,
                                                metaData.currentListeners, metaData.uniqueListeners) + lineEnding +
                                        getString(R.string.metadata_peak_listeners,
                                                metaData.peakListeners) + lineEnding +
                                        getString(R.string.metadata_max_listeners,
                                                metaData.maxListeners) + lineEnding +
                                        getString(R.string.metadata_bitrate,
                                                metaData.bitrate);
                    } else {

                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so those sections stay hidden; the
                    // description comes from the item and the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Show track info dialog

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The track-info dialog opens at the top, as after showTrackInfo.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // The lookup is over: no task to cancel and no item to fetch again after a restart.
    void endTrackInfoLookup() {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    private void resetSeekBar() {
        // Looks the bar up only if it is not cached. The time text is reset even when no bar
        // exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String formattedTime) {
        // The view is looked up on first use and cached. A missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    // Brings the download state of the playlist's tracks in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute: doInBackground reads the playlist and both services
         * through it.
         */
        Audio216043 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {

            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Needs a playlist and the bound cache service; otherwise it reports no change.
            if (playlist != null && activity.audioCacheService != null) {

                boolean saveToFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist the items are compared against AudioItem.empty(), so no
                    // track counts as the playing one.
                    AudioItem playStatusTrackItem = isSamePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {

                        AudioItem fileAudioItem = activity.playlist.getItem(i);
                        if (fileAudioItem == null) {
                            continue;
                        }
                        String uri = fileAudioItem.uri;
                        boolean isPlayingTrack = fileAudioItem.isSameAs(playStatusTrackItem);

                        // Reset saved state if the offline file is gone
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheTrack = activity.audioCacheService.getCacheItem(uri);
                            // A saved track loses its saved flag when caching is off or its file
                            // is gone.
                            if (cacheTrack.saved) {
                                boolean reset = !saveToFiles || !activity.isCacheFileReady(cacheTrack.fileName);
                                if (reset) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheTrack.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean missing = !saveToFiles || !activity.isCacheFileReady(cacheTrack.fileName);
                                if (missing) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                } else {
                                    activity.audioCacheService.setSaved(uri, true);
                                }
                                changed = true;
                            }

                            // Restart queued downloads; mark tracks no longer playing as stopped
                            CacheItem.CacheStatus cacheStatus = cacheTrack.status;
                            // With auto-download on, queued tracks are queued again, but only
                            // downloadable, non-live ones. PLAYING or STREAMING entries for a
                            // track that is no longer current become STOPPED.
                            if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (fileAudioItem.isDownloadable() && !fileAudioItem.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(fileAudioItem.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                    || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!isSamePlaylist || !isPlayingTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the entry
                        // is left as it is.
                        if (isSamePlaylist && isPlayingTrack) {
                            CacheItem.CacheStatus status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(uri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player, only saved and downloaded entries are reconciled. Entries
                    // whose files are fine, and any other status, are skipped without counting a
                    // change.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {

                        AudioItem fileAudioItem = activity.playlist.getItem(i);
                        if (fileAudioItem == null) {
                            continue;
                        }
                        String uri = fileAudioItem.uri;

                        // Reset saved state if the offline file is gone
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheTrack = activity.audioCacheService.getCacheItem(uri);
                            if (cacheTrack.saved) {
                                boolean reset = !saveToFiles || !activity.isCacheFileReady(cacheTrack.fileName);
                                if (reset) {
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheTrack.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean missing = !saveToFiles || !activity.isCacheFileReady(cacheTrack.fileName);
                                if (missing) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                } else {
                                    activity.audioCacheService.setSaved(uri, true);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void setAsSound(int position, int soundType) {

        // Setting any sound needs mounted external storage. Otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound. A ringtone also needs a phone radio.
                    // Anything else goes to SetRingtoneService with the item, the playlist's audio
                    // folder and the RingtoneManager type.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("id.norlavan.jaipongoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
        // false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused; each call swaps its text and shows it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // =============================================================================================
    // Theme
    // =============================================================================================

    private void applyToolbarTheme(int iconColor) {

        // -1 takes the foreground colour of the theme's toolbar_theme. If that attribute is
        // absent, the current icon colour is kept.
        if (iconColor == -1) {

            // Get the toolbar icon color from the current theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            this.toolbarIconColor = iconColor;
        }

        // Set shuffle and repeat indicator color
        inactiveTint = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarTheme), this.toolbarIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarIconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; setShuffleIndicatorTint and
        // updateRepeatIndicator switch them to the active colour for active modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(toolbarIconColor);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service gets the loaded playlist if it has none or is playing this one
                boolean isSamePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist doesn't contain the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio216043_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new playlist goes to the service first, then refreshList may auto-play
                    // from it, and savePlaylist writes it back through the manager.
                    applyPlaylistToService(playlist);

                    refreshList();
                    setShuffleIndicatorTint(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.recreateCount = 0;
                    }

                    // Update active track and button states
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so it is rebuilt by expanding the resources.
                expandPlaylist();

            } else if ("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except the manager saves after expanding, so no SAVE is
                // sent here. The spinner stops even when no playlist came back.
                boolean isSamePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio216043_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    setShuffleIndicatorTint(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.recreateCount = 0;
                    }
                }
                stopRefreshSpinner();

            } else if ("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is unknown. Only an expansion error stops
                    // the spinner; load and save errors leave the screen unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void applyPlaylistToService(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            // With no service playlist, the new one is simply handed over. Otherwise the current
            // track and player state are carried over first.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkState();

                // Callers set the field to the new playlist first, so this reads: unless the service
                // already holds this very object, the current track is carried over only when the
                // service plays the same playlist; any other playlist it is playing is left alone.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows it.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.recreateCount = 0;
        }
    }

    private void savePlaylist() {

        Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.action.SAVE", null,
                this, Audio216043_PlaylistManager.class);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", "Audio216043_playlist.json");

        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // starts, and the intent carries only the file name.
        Audio216043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // =============================================================================================
    // Refresh spinner
    // =============================================================================================

    private void startRefreshSpinner() {
        // Before the menu exists there is no item to expand, so the request waits in
        // progressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        // Cleared even when no item exists, so a deferred start is cancelled too.
        progressPending = false;
    }

    private void expandPlaylist() {

        Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio216043_PlaylistManager.class);

        // The manager gets an empty playlist carrying the name, modes and class. The intent
        // carries the resource ids of the four track arrays for it to expand, plus the file to
        // save to once done.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio216043/playlist_693658_677140_216043";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio216043_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio216043_track_files);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio216043_track_titles);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio216043_track_descriptions);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio216043_track_types);
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", "Audio216043_playlist.json");
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("id.norlavan.jaipongoffline.Audio216043.PlaylistManager.action.LOAD", null,
                this, Audio216043_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
        // expansion. The max age is passed through as given.
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.FILENAME", "Audio216043_playlist.json");
        intent.putExtra("id.norlavan.jaipongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The extras are bracketed after the title. Example: artist "A", album "B", year
                // "1999" give "Song (A, B, 1999)"; year only gives "Song (1999)"; album and year
                // give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year; // No comma separator
                            }
                        }
                    }
                    title += ")";
                }

                // Append the URI when the item has one
                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // Without a title, the URI is used; with neither, the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, even when the item is null
        // or the text is empty.
        text = getString(R.string.listening_to, text);
        return text;
    }
}
