package id.norlavan.jaipongoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current track of its playlist with a MediaPlayer. The screens bind to it and call its
 * methods directly, and send it the play, pause, stop, next and previous actions with
 * startService, so it keeps playing after they unbind. Every change is told to them with local
 * broadcasts. While a track plays the service is in the foreground, and its notification opens
 * the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * In Preparing, the track is waiting for onPrepared. In Paused, the player may or may not be
     * prepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "id.norlavan.jaipongoffline.audio.action.";
    private static final String EXTRA_PREFIX = "id.norlavan.jaipongoffline.extra.";
    private static final String BROADCAST_PREFIX = "id.norlavan.jaipongoffline.broadcast.";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    // Player errors after which the track is opened again with a new player before giving up.
    private static final int MAX_RECREATE_COUNT = 2;

    // The running service, for the playlist managers' static calls.
    private static volatile AudioService instance;

    /**
     * Used to run the playlist managers' worker-thread callbacks on the main thread, where the
     * player and the state are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * How often the player was made again after an error while opening the current track. The
     * screens set it to 0 whenever they hand over a playlist or start a track.
     */
    public int recreateCount;

    /**
     * When set, the next openTrack makes a new player instead of resetting the old one.
     */
    private boolean recreatePlayer;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next openTrack or release. It guards every call that
     * needs a prepared player.
     */
    private boolean prepared;
    private String nowPlayingText;

    // A PLAY for a playlist not loaded yet waits here for onPlaylistLoaded or onPlaylistExpanded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    private LocalBroadcastManager broadcasts;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent may carry the play action; only startService acts on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 is out of range, so play falls back to the first track.
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A play sent when a download completes may name a playlist this service does not
            // hold. It is loaded from its file first and played in onPlaylistLoaded.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the pending id keeps a playlist that loads later from starting
                    // playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next returns false when there is nowhere to go, and then nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                openTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                openTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted after being killed, so it is never given a null intent by a
        // restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer service may already have registered itself, so only this one is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called on the playlist manager's worker thread after a playlist file was read. Completes a
     * play that waited for this playlist.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playWhenPending(loadedPlaylist);
    }

    /**
     * Called on the playlist manager's worker thread with a newly expanded playlist, which a play
     * may be waiting for when its file could not be loaded.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playWhenPending(expandedPlaylist);
    }

    private static void playWhenPending(final Playlist newPlaylist) {
        // The pending fields and the player are used on the main thread. The check and the play
        // are posted there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist nobody waits for is ignored, as it is when the service has already
                // been destroyed.
                if (service != null && newPlaylist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(newPlaylist.id)) {
                    service.pendingPlaylistId = null;
                    int index = service.pendingTrackIndex;
                    // The title names the track, in case the playlist's order differs from the one
                    // the index was taken from.
                    AudioItem item = newPlaylist.getItem(index);
                    // When no track has the title, the index stands, and play falls back to 0 if
                    // the index is out of range.
                    if (service.pendingTitle != null && (item == null || !service.pendingTitle.equals(item.title))) {
                        for (int i = 0; i < newPlaylist.size(); i++) {
                            // With duplicate titles, the first match wins.
                            if (service.pendingTitle.equals(newPlaylist.getItem(i).title)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    service.setPlaylist(newPlaylist);
                    service.play(index);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist to play from; null is allowed. It does not start playback.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The playlist being replaced stops reporting the service's state.
        if (playlist != null && playlist != newPlaylist) {
            playlist.state = State.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the current state, even if the track playing came from the
            // old playlist.
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRecreatePlayer(boolean recreate) {
        recreatePlayer = recreate;
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getPosition() {
        // prepared is false after a release, so a null or unprepared player is never asked.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 when no track is prepared or it has none (a live stream).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /**
     * Whether a track is loaded in the player, so its position and duration can be read.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // This is true for any http(s) uri, including downloadable files that are not live.
        return currentItem != null && currentItem.isWebUrl();
    }

    public void seekTo(int position) {
        if (prepared) {
            // A seek before the track is prepared is dropped. The broadcast carries the requested
            // position.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * The mode is kept on the playlist, which decides where playback goes when a track ends.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Plays the track at the index, or the first one for an index out of range. A paused track
     * played again resumes where it was; a track already playing goes on.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // The same track (uri, type, title) is not opened again while playing, preparing or
        // paused. The index is updated because the track may sit at another index.
        if (state != State.Stopped && AudioItem.areEqual(item, currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // An unprepared paused track goes back to Preparing, so onPrepared starts it.
                    setState(State.Preparing);
                }
            }
            return;
        }
        openTrack(trackIndex);
    }

    /**
     * Opens the track in the player and prepares it; it starts in onPrepared.
     */
    private void openTrack(int trackIndex) {
        // Requires a playlist and a valid index, because currentItem is read right after this.
        playlist.setCurrentIndex(trackIndex);
        currentItem = playlist.getItem(trackIndex);
        prepared = false;
        // An empty or missing title shows the uri instead.
        nowPlayingText = (currentItem.title != null && currentItem.title.length() > 0)
            ? currentItem.title : currentItem.uri;

        // A new player is made the first time, after stop released the old one, and after an
        // error. Otherwise reset returns the player to Idle so a data source can be set again.
        if (player == null || recreatePlayer) {
            releasePlayer();
            recreatePlayer = false;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            // Keeps the CPU running during playback with the screen off. This needs the WAKE_LOCK
            // permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        // Receivers get STATE_CHANGED first, then the now-playing text, then the index.
        setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        Intent trackIntent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
        broadcast(trackIntent);

        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder: "audio" and "a.mp3" give
                // "audio/a.mp3".
                String folder = playlist.audioFolder;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // setDataSource(AssetFileDescriptor) exists from API 24. Before that, the
                    // offset and length pick the asset out of the packed file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(descriptor);
                    } else {
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    }
                } finally {
                    // The player does not need the descriptor once setDataSource returns, so it is
                    // closed before preparing.
                    descriptor.close();
                }
            } else {
                // Files, web files and live streams.
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparing asynchronously keeps network and file opening off the main thread. The
            // result comes to onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or a bad uri fails at once, without the retries onError gives.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A pause while preparing keeps the track paused.
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * Goes on as the playlist's modes say: the same track again, the next one, or the first after
     * the last. Stops after the last track otherwise.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            openTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * A player in error can only be made again. The track is opened again with a new player a
     * few times, then playback stops with an error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // This is set even when giving up, so any later openTrack starts with a new player.
        recreatePlayer = true;
        // Starting from 0, two reopenings are tried and the third error fails. Nothing here resets
        // the count after a success.
        if (recreateCount < MAX_RECREATE_COUNT && playlist != null && playlist.getCurrentItem() != null) {
            recreateCount++;
            openTrack(playlist.getCurrentIndex());
        } else {
            fail();
        }
        // Returning true marks the error as handled, so onCompletion is not called for it.
        return true;
    }

    private void fail() {
        // The name is taken before stop() replaces the text with no_track.
        String name = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.cannot_open_file, name));
        broadcast(intent);
    }

    private void pause() {
        // From Preparing, only the state changes, so onPrepared will not start the track. Stopped
        // and Paused are left as they are.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    /**
     * Stops playback and the service, which lives on while screens are bound to it. The player is
     * let go; the next track gets a new one.
     */
    private void stop() {
        releasePlayer();
        nowPlayingText = getString(R.string.no_track);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared so getPosition and seekTo never reach a released player.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);

        if (newState == State.Playing) {
            // Called on every change to Playing. This also refreshes the notification's text and
            // icon.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            // Paused, the notification stays to bring the screen back, but can be dismissed.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
            // A paused track's notification is no longer the foreground one.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Tapping the notification opens the screen named by the playlist; fromNotification keeps it
     * from starting a track on its own.
     */
    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Intent screenIntent;
        if (playlist != null && playlist.className != null) {
            screenIntent = new Intent().setClassName(this, playlist.className);
        } else {
            screenIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        screenIntent.putExtra("fromNotification", true);
        // A running instance of the screen is brought to the front and gets onNewIntent, instead
        // of a new instance being stacked.
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and newer Android versions require a
            // PendingIntent to state its mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder
            .setSmallIcon(state == State.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
            .setContentTitle(nowPlayingText)
            .setContentText(getString(R.string.app_name))
            .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, flags))
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setShowWhen(false)
            .setOngoing(state == State.Playing)
            .build();
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of the intent has to
        // be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }
}
