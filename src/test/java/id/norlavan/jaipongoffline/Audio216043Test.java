/*
 * Robolectric tests for Audio216043, opened from the launcher screen's options menu. The intent
 * the launcher started is kept in opened, and start() builds a new controller and screen from it
 * each time it runs. Tests check the two rows, playback and the controls, the modes kept across a
 * restart, auto-play, the track info dialogs through a rotation, a stream's failed status lookup,
 * the ringtone and share. tap() and choose() both deliver after acting, so the service reflects
 * each action before it is asserted. openScreenItem() is static and takes any activity with a
 * toolbar.
 */
package id.norlavan.jaipongoffline;

import static id.norlavan.jaipongoffline.ScreenTestSupport.awaitDialog;
import static id.norlavan.jaipongoffline.ScreenTestSupport.chooseFromRow;
import static id.norlavan.jaipongoffline.ScreenTestSupport.idle;
import static id.norlavan.jaipongoffline.ScreenTestSupport.rows;
import static id.norlavan.jaipongoffline.ScreenTestSupport.text;
import static id.norlavan.jaipongoffline.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The third playlist screen, opened from the launcher screen's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio216043Test {

    private ScreenTestSupport host;
    /**
     * Read once in setup and reused after every restart, so the same service object must serve
     * each new screen.
     */
    private AudioService player;
    /**
     * Kept so each start reuses it; the auto-play test adds an extra to this object itself.
     */
    private Intent opened;
    private ActivityController<Audio216043> controller;
    private Audio216043 screen;

    @Before
    public void openFromTheLauncherScreen() throws Exception {
        // Both arrays are handed over, because both the launcher screen and this screen start.
        host = new ScreenTestSupport(R.array.Audio216003_track_files, R.array.Audio216043_track_files);
        player = host.audio.get();
        Activity launcher = host.start(Audio216003.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // Lets the launcher's start reach the service before its menu is used.
        host.deliver();
        openScreenItem(launcher, host.app.getString(R.string.Audio216043_activity_title));
        opened = shadowOf(launcher).getNextStartedActivity();
        start();
    }

    /**
     * Replaces both controller and screen, then delivers, so callers can assert right after.
     */
    private void start() {
        controller = host.start(Audio216043.class, opened);
        screen = controller.get();
        host.deliver();
    }

    // The options-menu item that leads to another screen, picked as the window delivers a tap.
    static void openScreenItem(Activity activity, String title) {
        // Items are matched by title, and the loop selects every item whose title matches.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // This is the call the window makes when an options item is picked.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
            }
        }
        // Idles so the started activity is recorded before the caller reads it.
        idle();
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        // Delivers, so the service state is current when the test reads it.
        host.deliver();
    }

    private void tap(View view) {
        view.performClick();
        host.deliver();
    }

    @Test
    public void showsItsTitleAndOneRowPerTrack() {
        // The title is a literal, so the resource must read "Jaipong 3".
        assertEquals("Jaipong 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Exactly two tracks, each row showing its title and its frequency as description.
        assertEquals(2, rows(screen).getChildCount());
        View first = rows(screen).getChildAt(0), second = rows(screen).getChildAt(1);
        assertEquals("Tone D|294 Hz", text(first, R.id.row_title) + "|" + text(first, R.id.row_description));
        assertEquals("Tone F|349 Hz", text(second, R.id.row_title) + "|" + text(second, R.id.row_description));
    }

    @Test
    public void aTapOnARowPlaysThatTrack() {
        // Row 1 is Tone F.
        tap(rows(screen).getChildAt(1));

        assertTrue(player.isPlaying());
        assertEquals("Tone F", player.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        View window = screen.getWindow().getDecorView();
        assertEquals("Tone F", text(window, R.id.track_title));
        assertEquals("0:00", text(window, R.id.time_current));
        // Times are shown as minutes:seconds; 0:01 is what the asset yields.
        assertEquals("0:01", text(window, R.id.time_total));
    }

    @Test
    public void pauseNextAndPreviousActOnTheService() {
        // Pause works with no row tapped, so the screen plays on opening.
        tap(screen.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // From Tone D, next gives Tone F, and prev returns to Tone D.
        tap(screen.findViewById(R.id.next));
        assertEquals("Tone F", player.getCurrentItem().title);
        tap(screen.findViewById(R.id.prev));
        assertEquals("Tone D", player.getCurrentItem().title);
    }

    @Test
    public void indicatorsAndSubmenusChangeTheModesKeptForTheNextStart() {
        // Repeat is set through the indicator first, then moved to ALL_TRACKS through the menu.
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // A row plays before shuffle is turned on.
        tap(rows(screen).getChildAt(1));
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The rows are redrawn in the shuffled order, so a tapped row plays the track that it shows.
        String shown = text(rows(screen).getChildAt(1), R.id.row_title);
        tap(rows(screen).getChildAt(1));
        assertEquals(shown, player.getCurrentItem().title);
        // Shuffle is turned off and on again, so the state kept is shuffle on, reached through the
        // menu.
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        choose(R.id.shuffle_mode_on);

        // A full teardown before start(), so the modes below must come from what was kept outside
        // the activity.
        controller.pause().stop().destroy();
        start();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void autoPlayLeavesThePlaybackTheUserChoseAlone() {
        // Opened again while its list plays, the screen keeps the track that plays.
        tap(rows(screen).getChildAt(1));
        controller.pause().stop().destroy();
        // Tone F plays across the restart instead of an auto-played track.
        start();
        assertEquals("Tone F", player.getCurrentItem().title);

        // An opening that names a track plays it; once the user stops, a rotation does not play it again.
        choose(R.id.stop);
        controller.pause().stop().destroy();
        // The extra is added to opened itself, so this start and the recreate both carry
        // AutoPlayTrack 1 (Tone F).
        opened.putExtra("AutoPlayTrack", 1);
        start();
        assertTrue(player.isPlaying());
        assertEquals("Tone F", player.getCurrentItem().title);
        choose(R.id.stop);
        // Even with the extra, the stopped state must hold after the recreate.
        controller.recreate();
        host.deliver();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndSurvivesARotation() throws Exception {
        // Track info of row 1 through the context menu.
        chooseFromRow(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitDialog(R.id.title_text);
        // Index 0 assumes no dialog was shown earlier in this test; the first is the progress
        // dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Title, artist, album, year and frequency of tone_216043_2.wav, joined with "|".
        String expected = "Tone F|Artist of tone_216043_2.wav|Album of tone_216043_2.wav|" + ScreenTestSupport.YEAR + "|349 Hz";
        assertEquals(expected, trackInfo(dialog));
        // The stream status text stays hidden for a local asset.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        controller.recreate();
        screen = controller.get();
        // The platform shows a managed dialog again after a recreate (Activity.restoreManagedDialogs);
        // Robolectric's ShadowActivity keeps its own dialogs, so that step is taken here.
        screen.showDialog(2);
        // A new instance, showing the same fields as before.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertEquals(expected, trackInfo(restored));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsInfoAndIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A local server whose status page fails, counting each request.
        HttpServer server = ScreenTestSupport.failingStatusPage(requests);
        try {
            // The manager hands the screen a playlist whose second track is a live stream.
            Playlist radio = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio216043_track_files,
                R.array.Audio216043_track_titles, R.array.Audio216043_track_descriptions, R.array.Audio216043_track_types).build();
            // Row 1 becomes a stream pointing at the local server.
            radio.getItem(1).type = AudioItem.Type.STREAM;
            radio.getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Audio216043_PlaylistManager.setCurrentPlaylist(radio);
            // The manager's prefix and the default category make the screen reload the list set
            // above.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(Audio216043_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            idle();

            // Two rounds; the count checked after the second must still be 1.
            for (int i = 0; i < 2; i++) {
                chooseFromRow(screen, 1, R.string.audio_context_menu_track_info);
                Dialog dialog = awaitDialog(R.id.title_text);
                // Artist, album and year are empty after the failed lookup; 349 Hz remains.
                assertEquals("Tone F||||349 Hz", trackInfo(dialog));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals(1, requests.get());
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
    public void shareSendsATextNamingTheTrack() {
        chooseFromRow(screen, 1, R.string.audio_context_menu_share);
        // The share intent is the next activity the screen started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone F"), share.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu's Share names what the service plays: the first track, played on opening.
        choose(R.id.share);
        // The row's share did not change the track that plays, so Tone D is named.
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Tone D"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
