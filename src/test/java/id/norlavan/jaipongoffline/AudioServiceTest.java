/*
 * Exercises AudioService bound as a screen binds it, with the Audio216003 playlist built from its
 * resource arrays. Each action is delivered with startCommand, followed by a main-looper idle, so
 * posted work and local broadcasts run before the assertions. ShadowMediaPlayer knows every asset
 * as a 1000 ms sound, so moving the looper clock by TRACK_MS plays a track to its end. The
 * receiver turns each broadcast into a short string in events, so the order of state changes can
 * be checked as one list string.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Class name given to the playlist; the notification's content intent must open this screen.
     */
    private static final String SCREEN = "id.norlavan.jaipongoffline.Audio216003";
    /**
     * Prefix that the receiver strips to get the bare event name.
     */
    private static final String BROADCAST = "id.norlavan.jaipongoffline.broadcast.";
    /**
     * Length given to ShadowMediaPlayer for every track; the preparation delay is set to 0, so
     * preparing completes at once.
     */
    private static final int TRACK_MS = 1000;

    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, BROADCAST + "TRACK_CHANGED" becomes "TRACK_CHANGED".
            String event = intent.getAction().substring(BROADCAST.length());
            String state = intent.getStringExtra("id.norlavan.jaipongoffline.extra.STATE");
            String error = intent.getStringExtra("id.norlavan.jaipongoffline.extra.ERROR_MESSAGE");
            // A STATE extra takes precedence over an error. STATE_CHANGED with Playing is recorded
            // as "Playing", and ERROR with a message is recorded as "ERROR:" plus that message.
            events.add(state != null ? state : (error != null ? event + ":" + error : event));
        }
    };

    private Application context;
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The playlist Audio216003 builds from its arrays: three asset tones.
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context,
            R.array.Audio216003_track_files, R.array.Audio216003_track_titles,
            R.array.Audio216003_track_descriptions, R.array.Audio216003_track_types);
        // Without this class name, the notification would have no screen to open.
        builder.className = SCREEN;
        playlist = builder.build();
        // Durations are registered before any play, so the shadow player knows each asset.
        addMediaInfo(playlist);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // As a screen does: bind, hand over the playlist, then start with actions.
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService)((ServiceBinder)controller.get().onBind(new Intent())).service.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    // Decoding is the host's part: each track is known to the player as a one-second sound.
    private static void addMediaInfo(Playlist tracks) throws IOException {
        // Registers each track under a DataSource built from the descriptor of asset
        // audioFolder/uri, the asset the service opens.
        for (int i = 0; i < tracks.size(); i++) {
            AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd(tracks.audioFolder + "/" + tracks.getItem(i).uri);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            descriptor.close();
        }
    }

    private void send(String action, int trackIndex) {
        send(new Intent(action, null, context, AudioService.class), trackIndex);
    }

    private void send(Intent intent, int trackIndex) {
        // Every intent carries TRACK_INDEX; the tests pass -1 with pause, next and previous.
        intent.putExtra("id.norlavan.jaipongoffline.extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work due now without moving the clock; the tests that need time to pass use
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStartsTheTrackInTheForegroundWithANotificationOpeningTheScreen() {
        // Plays track 0 from the stopped state.
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AudioService.State.Playing, playlist.state);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        // Preparing comes first, then the text and track changes, then Playing.
        assertEquals("[Preparing, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, Playing]", events.toString());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Reads the intent saved inside the notification's PendingIntent.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAndTracksAdvanceAsTheModesSay() {
        send(service.getPlayAction(), 0);
        // Moves the clock 300 ms into the track, so the paused position is past the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        events.clear();
        // Playing the paused track again resumes it where it was.
        send(service.getPlayAction(), 0);
        // Resuming only reports Playing, without Preparing or a track change, and the position is
        // unchanged.
        assertEquals("[Playing]", events.toString());
        assertEquals(pausedAt, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // At the end of a track: the same again, then the first after the last, then a stop.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // One full track length brings the completion. With ONE_TRACK, track 0 is prepared and
        // played again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("[Preparing, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, Playing]", events.toString());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of the three tones, so ALL_TRACKS wraps round to index 0.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        // With repeat OFF, the index stays on the last track and the service stops itself.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() throws IOException {
        AssetFileDescriptor descriptor = context.getAssets().openFd(playlist.audioFolder + "/" + playlist.getItem(1).uri);
        // Makes the shadow player throw when given this track's data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(descriptor), new IOException("bad file"));
        descriptor.close();

        send(service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        // A stopped player reports position -1.
        assertEquals(-1, service.getPosition());
        // The error is the last event, and its message names the track that could not be opened.
        assertEquals("ERROR:Cannot open Tone C", events.get(events.size() - 1));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysTheTrackOnceTheManagerHasIt() throws IOException {
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context,
            R.array.Audio216005_track_files, R.array.Audio216005_track_titles,
            R.array.Audio216005_track_descriptions, R.array.Audio216005_track_types);
        // The name is set here, while the playlist's id is what the play intent carries.
        builder.name = "Audio216005/playlist";
        Playlist other = builder.build();
        addMediaInfo(other);
        // The intent the service should send to have the 216005 manager load its playlist.
        Intent load = new Intent("load", null, context, Audio216005_PlaylistManager.class);

        // As a screen's download-and-play intent names it: id, index, title and a way to load it.
        Intent play = new Intent("id.norlavan.jaipongoffline.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_ID", other.id);
        play.putExtra("id.norlavan.jaipongoffline.extra.TITLE", "Tone B");
        play.putExtra("id.norlavan.jaipongoffline.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The playlist is not loaded yet, so the service stays stopped and fires the load
        // PendingIntent, which shows up as the next started service.
        send(play, 1);
        assertTrue(service.isStopped());
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());

        // A loaded playlist with another id leaves the pending play untouched.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        // Once the named playlist arrives, the service switches to it and plays index 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(other, service.getPlaylist());
        assertEquals("Tone B", service.getNowPlayingText());
    }
}
