/*
 * Robolectric tests for Audio216005, opened as a user opens it. The launcher screen starts first,
 * and the options item whose title equals this screen's title is selected. The intent that
 * selection started is captured in opened and used to start the screen. The host is built with
 * both screens' track file arrays, and player holds the service read once in setup. Tests check
 * the rows, the playback controls, the modes kept for the next start, auto-play, the track info
 * dialogs through a rotation, a stream's failed status lookup, the ringtone and share. Every
 * action goes through run(), which idles and then delivers, before anything is asserted.
 */
package id.norlavan.jaipongoffline;

import static id.norlavan.jaipongoffline.ScreenTestSupport.awaitDialog;
import static id.norlavan.jaipongoffline.ScreenTestSupport.chooseFromRow;
import static id.norlavan.jaipongoffline.ScreenTestSupport.idle;
import static id.norlavan.jaipongoffline.ScreenTestSupport.rows;
import static id.norlavan.jaipongoffline.ScreenTestSupport.text;
import static id.norlavan.jaipongoffline.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The second playlist screen, opened from the launcher screen's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio216005Test {

    private ScreenTestSupport host;
    /**
     * Read once; later restarts assert on this same reference, so the service object must outlive
     * the screens.
     */
    private AudioService player;
    /**
     * Kept so later starts reuse exactly the intent the launcher sent.
     */
    private Intent opened;
    private ActivityController<Audio216005> controller;
    private Audio216005 screen;

    @Before
    public void openFromTheLauncherScreen() throws Exception {
        // Both arrays are handed over, because both the launcher screen and this screen start.
        host = new ScreenTestSupport(R.array.Audio216003_track_files, R.array.Audio216005_track_files);
        player = host.audio.get();
        Audio216003 launcher = host.start(Audio216003.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // Lets the launcher settle before its menu is read.
        run();
        Menu menu = optionsMenu(launcher);
        // Items are matched by title, not id; the loop does not stop at a match, so every item
        // with that title is selected.
        for (int i = 0; i < menu.size(); i++) {
            if (screenTitle().contentEquals(menu.getItem(i).getTitle())) {
                // This is the call the window makes when an options item is picked.
                launcher.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
            }
        }
        // Null if no item matched, and the start below then has no intent.
        opened = shadowOf(launcher).getNextStartedActivity();
        controller = host.start(Audio216005.class, opened);
        screen = controller.get();
        run();
    }

    private String screenTitle() {
        // Same resource as the toolbar title checked in the first test.
        return host.app.getString(R.string.Audio216005_activity_title);
    }

    // Hands the services the intents the screens started, as the system would.
    private void run() {
        // Idling first lets work posted by a click run before its intents are delivered.
        idle();
        host.deliver();
    }

    /**
     * Static and taking any activity, so it serves the launcher and this screen alike.
     */
    private static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        optionsMenu(screen).performIdentifierAction(id, 0);
        run();
    }

    private void tap(View view) {
        view.performClick();
        run();
    }

    private boolean shows(int id) {
        // Only VISIBLE counts; GONE and INVISIBLE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsItsTitleAndOneRowPerTrack() {
        assertEquals(screenTitle(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio216005_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio216005_track_descriptions);
        // One row per title, each showing its title and its description.
        assertEquals(titles.length, rows(screen).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows(screen).getChildAt(i), R.id.row_title));
            assertEquals(descriptions[i], text(rows(screen).getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnTheService() {
        // Pause comes first, with no row tapped, so the service must already hold a track from the
        // opening.
        tap(screen.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertTrue(shows(R.id.play));

        tap(rows(screen).getChildAt(1));
        assertTrue(player.isPlaying());
        // Row 1 is Tone B; titles are literals here, so they must match the resource titles.
        assertEquals("Tone B", player.getCurrentItem().title);
        assertFalse(shows(R.id.play));
        assertTrue(shows(R.id.pause));
        // The track title and times are read inside music_controls.
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Tone B", text(controls, R.id.track_title));
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:01", text(controls, R.id.time_total));

        // Prev from row 1 goes to row 0, Tone G; next returns to Tone B.
        tap(screen.findViewById(R.id.prev));
        assertEquals("Tone G", player.getCurrentItem().title);
        tap(screen.findViewById(R.id.next));
        assertEquals("Tone B", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() {
        // One tap on each indicator turns shuffle on and sets repeat to one track.
        tap(screen.findViewById(R.id.indicator_shuffle));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The menu then moves repeat to ALL_TRACKS.
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        controller.pause().stop().destroy();
        // Only screen is replaced; controller still refers to the destroyed activity and is not
        // used again in this test.
        screen = host.start(Audio216005.class, opened).get();
        run();
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        // Checked on the playlist's own repeatMode as well as the menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void autoPlayLeavesThePlaybackTheUserChoseAlone() {
        // Opened again while its list plays, the screen keeps the track that plays.
        tap(rows(screen).getChildAt(1));
        controller.pause().stop().destroy();
        controller = host.start(Audio216005.class, opened);
        run();
        assertEquals("Tone B", player.getCurrentItem().title);

        // An opening that names a track plays it; once the user stops, a rotation does not play it again.
        screen = controller.get();
        choose(R.id.stop);
        controller.pause().stop().destroy();
        // A copy carries AutoPlayTrack 1 (Tone B), so opened itself stays without the extra.
        controller = host.start(Audio216005.class, new Intent(opened).putExtra("AutoPlayTrack", 1));
        screen = controller.get();
        run();
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        choose(R.id.stop);
        // The recreated activity has the extra, yet the stop must hold.
        controller.recreate();
        run();
        assertTrue(player.isStopped());
    }

    // The track info item: the progress dialog while the info is got, then the info dialog.
    private Dialog openTrackInfo(int row) throws Exception {
        // Dialogs shown so far, so the progress dialog is found by position even when an earlier
        // round already showed dialogs.
        int shown = ShadowDialog.getShownDialogs().size();
        chooseFromRow(screen, row, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getShownDialogs().get(shown);
        assertTrue(progress instanceof ProgressDialog);
        Dialog info = awaitDialog(R.id.title_text);
        // No managed dialog is kept under id 3 once the info is shown.
        assertNull(shadowOf(screen).getDialogById(3));
        return info;
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        // Row 0 is Tone G from tone_216005_1.wav; file names count from 1 while rows count from 0.
        assertEquals("Tone G|Artist of tone_216005_1.wav|Album of tone_216005_1.wav|" + ScreenTestSupport.YEAR + "|392 Hz",
            trackInfo(openTrackInfo(0)));
    }

    @Test
    public void trackInfoShowsTheSameAfterARotation() throws Exception {
        Dialog before = openTrackInfo(1);
        controller.recreate();
        screen = controller.get();
        // Lets the recreated screen finish its start before the dialog is shown again.
        run();
        // The platform shows a managed dialog again after a recreate (Activity.restoreManagedDialogs);
        // Robolectric's ShadowActivity keeps its own dialogs, so that step is taken here.
        screen.showDialog(2);
        // A new instance, showing the tags of row 1's file tone_216005_2.wav.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Tone B|Artist of tone_216005_2.wav|Album of tone_216005_2.wav|" + ScreenTestSupport.YEAR + "|494 Hz",
            trackInfo(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A local server whose status page fails, counting each request.
        HttpServer server = ScreenTestSupport.failingStatusPage(requests);
        try {
            // The manager hands the screen a playlist whose second track is a live stream.
            Playlist radio = new Playlist.Builder(screen).fromResources(screen, R.array.Audio216005_track_files,
                R.array.Audio216005_track_titles, R.array.Audio216005_track_descriptions, R.array.Audio216005_track_types).build();
            // Row 1 becomes a stream pointing at the local server.
            radio.getItem(1).type = AudioItem.Type.STREAM;
            radio.getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Audio216005_PlaylistManager.setCurrentPlaylist(radio);
            // The manager's prefix and the default category make the screen reload the list set
            // above.
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Audio216005_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            run();

            // Two rounds; here the count is checked before the dialog is dismissed, and must be 1
            // each time.
            for (int i = 0; i < 2; i++) {
                Dialog info = openTrackInfo(1);
                // Artist, album and year are empty after the failed lookup; 494 Hz remains.
                assertEquals("Tone B||||494 Hz", trackInfo(info));
                assertEquals(1, requests.get());
                ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
        } finally {
            // Runs even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneRunsThePermissionStepsAndSetsTheSound() {
        // Uses row 1.
        host.setRingtoneThroughThePermissionSteps(screen, 1);
    }

    @Test
    public void shareNamesTheTrack() {
        // The row's share names that row's track, Tone B.
        chooseFromRow(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu's share names the track that plays.
        choose(R.id.share);
        // Nothing was tapped, so the track that plays is the first, Tone G.
        assertEquals(screen.getString(R.string.listening_to, "Tone G"),
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
