/*
 * Robolectric tests that start Audio216003 as a launcher would and check its track list against
 * the title array. They then drive playback, the shuffle and repeat modes, auto-play, the track
 * info dialogs, a stream's status lookup, the ringtone, share and about through taps and the
 * options menu. Before each test, launch() builds a fresh host and starts the screen, so no test
 * sees another's activity. Tests that need a later start call controller.pause().stop().destroy()
 * and then start(), which replaces both controller and screen; state that survives must come from
 * what the screen or service kept.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static id.norlavan.jaipongoffline.ScreenTestSupport.awaitDialog;
import static id.norlavan.jaipongoffline.ScreenTestSupport.chooseFromRow;
import static id.norlavan.jaipongoffline.ScreenTestSupport.rows;
import static id.norlavan.jaipongoffline.ScreenTestSupport.text;
import static id.norlavan.jaipongoffline.ScreenTestSupport.trackInfo;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher screen, started as a launcher starts it, with the host's media registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio216003Test {

    /**
     * Built again before each test; its app gives resources and the package manager, and its audio
     * field gives the service that the screen drives.
     */
    private ScreenTestSupport host;
    private ActivityController<Audio216003> controller;
    private Audio216003 screen;
    /**
     * Read from the same arrays the screen shows, so the expectations follow the resources;
     * titles[i] and files[i] describe the same track.
     */
    private String[] titles;
    private String[] files;

    @Before
    public void launch() throws IOException {
        // The track files array is handed to the support object before any screen starts.
        host = new ScreenTestSupport(R.array.Audio216003_track_files);
        titles = host.app.getResources().getStringArray(R.array.Audio216003_track_titles);
        files = host.app.getResources().getStringArray(R.array.Audio216003_track_files);
        // Runs last because start() reads host.
        start();
    }

    /**
     * Resolves the launcher intent through the package manager instead of naming the class, so a
     * manifest whose launcher is another activity fails here rather than in a later assertion.
     */
    private void start() {
        // setPackage limits resolution to this app, so only its own launcher entry can match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ActivityInfo info = host.app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        assertEquals(Audio216003.class.getName(), info.name);
        // setClassName makes the intent explicit, so the screen receives the intent a launcher
        // would send.
        controller = host.start(Audio216003.class, launcher.setClassName(info.packageName, info.name));
        // Every helper reads this field, so it must be refreshed after each start.
        screen = controller.get();
    }

    @Test
    public void showsTheTracksAndPlaysTheTappedOneThroughTheService() {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio216003_activity_title), toolbar.getTitle().toString());
        // One row per title, in array order; the loop below compares row i with titles[i].
        assertEquals(titles.length, rows(screen).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows(screen).getChildAt(i), R.id.row_title));
        }

        // Row 1 is used so that next can move to index 2 and prev back to 1, which needs at least
        // three titles.
        tap(rows(screen).getChildAt(1));
        AudioService service = host.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        View window = screen.getWindow().getDecorView();
        assertEquals(titles[1], text(window, R.id.track_title));
        // Times are shown as minutes:seconds, starting at 0:00; the total of 0:01 is what the test
        // asset yields.
        assertEquals("0:00", text(window, R.id.time_current));
        assertEquals("0:01", text(window, R.id.time_total));

        // Next and prev still move the current item while the service is paused: index 1 to 2,
        // then back to 1.
        tap(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.next));
        assertEquals(titles[2], service.getCurrentItem().title);
        tap(screen.findViewById(R.id.prev));
        assertEquals(titles[1], service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatModesAreKeptForTheNextStart() {
        AudioService service = host.audio.get();
        // Shuffle is off at launch, so the first tap turns it on and the toast confirms it.
        assertFalse(active(R.id.indicator_shuffle));
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertTrue(active(R.id.indicator_shuffle));
        // The first tap on the repeat indicator selects repeating the current track.
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu then moves repeat from ONE_TRACK to ALL_TRACKS.
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Shuffle is turned off and on again through the menu, so the state kept for the next
        // start is reached by that path rather than by the indicator.
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        choose(R.id.shuffle_mode_on);

        // A full teardown before start(), so the checks below can only pass if the modes were kept
        // outside the destroyed activity.
        controller.pause().stop().destroy();
        start();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(active(R.id.indicator_shuffle) && active(R.id.indicator_repeat));
    }

    @Test
    public void autoPlayLeavesThePlaybackTheUserChoseAlone() {
        // Started again while its list plays, the screen keeps the track that plays.
        tap(rows(screen).getChildAt(1));
        // The screen is destroyed and started again while track 1 plays; deliver() hands on
        // whatever the new start asked of the service.
        controller.pause().stop().destroy();
        start();
        host.deliver();
        assertEquals(titles[1], host.audio.get().getCurrentItem().title);

        // A start that names a track plays it; once the user stops, a rotation does not play it again.
        choose(R.id.stop);
        host.deliver();
        controller.pause().stop().destroy();
        // screen still holds the destroyed activity here and is read only for its intent; the copy
        // adds AutoPlayTrack 2, so titles[2] must play.
        controller = host.start(Audio216003.class, new Intent(screen.getIntent()).putExtra("AutoPlayTrack", 2));
        host.deliver();
        assertTrue(host.audio.get().isPlaying());
        assertEquals(titles[2], host.audio.get().getCurrentItem().title);
        // Updated before choose(), which acts on screen's menu.
        screen = controller.get();
        choose(R.id.stop);
        host.deliver();
        // The recreated activity keeps the intent with AutoPlayTrack, yet the service must stay
        // stopped.
        controller.recreate();
        host.deliver();
        assertTrue(host.audio.get().isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndSurvivesARotation() throws Exception {
        // Asks for track info of row 0 through the row's context menu.
        chooseFromRow(screen, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitDialog(R.id.title_text);
        // Index 0 is the first dialog shown in this test, which must be the progress dialog that
        // precedes the info.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Fields are joined with "|": title, artist, album, year and frequency; for files[0] the
        // artist reads "Artist of " plus the file name, and the tone is 440 Hz.
        String expected = titles[0] + "|Artist of " + files[0] + "|Album of " + files[0] + "|" + ScreenTestSupport.YEAR + "|440 Hz";
        assertEquals(expected, trackInfo(dialog));
        // The stream status text stays hidden for a local asset.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        controller.recreate();
        screen = controller.get();
        // The platform shows a managed dialog again after a recreate (Activity.restoreManagedDialogs);
        // Robolectric's ShadowActivity keeps its own dialogs, so that step is taken here.
        screen.showDialog(Audio216003.DIALOG_TRACK_INFO);
        // The re-shown dialog must be a new instance, showing the same fields as before.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(expected, trackInfo(restored));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        // Counts each request the local server receives.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = ScreenTestSupport.failingStatusPage(requests);
        try {
            // The manager hands the screen a playlist whose last track is a live stream.
            Playlist radio = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio216003_track_files,
                R.array.Audio216003_track_titles, R.array.Audio216003_track_descriptions, R.array.Audio216003_track_types).build();
            AudioItem stream = radio.getItem(2);
            // Item 2 becomes a stream whose uri points at the local server.
            stream.type = AudioItem.Type.STREAM;
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Audio216003_PlaylistManager.setCurrentPlaylist(radio);
            // The broadcast uses the manager's action prefix and the default category, so the
            // screen reloads the list set just above.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(Audio216003_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            // Lets the broadcast reach the screen before the row is used.
            ScreenTestSupport.idle();

            // Two rounds: the count must still be 1 after the second, so a failed status page is
            // not requested again.
            for (int i = 0; i < 2; i++) {
                chooseFromRow(screen, 2, R.string.audio_context_menu_track_info);
                Dialog dialog = awaitDialog(R.id.title_text);
                // Artist, album and year are empty because the status page failed; the frequency
                // 659 Hz remains.
                assertEquals(titles[2] + "||||659 Hz", trackInfo(dialog));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ScreenTestSupport.idle();
                assertEquals(1, requests.get());
            }
        } finally {
            // Runs even when an assertion fails, so the port is released; 0 stops without delay.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneRunsThePermissionStepsAndSetsTheSound() {
        // Uses row 0.
        host.setRingtoneThroughThePermissionSteps(screen, 0);
    }

    @Test
    public void shareNamesTheTrackAndTheOptionsMenuOpensAbout() {
        chooseFromRow(screen, 0, R.string.audio_context_menu_share);
        // The share intent is the next activity the screen started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the listening_to string filled with the first title.
        assertEquals(screen.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.about);
        // About opens AndromoAboutActivity by explicit component.
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // Whether an indicator has the active tint, which the play button always has.
    private boolean active(int id) {
        // Compared with the play button's filter, which serves as the active tint.
        ColorFilter tint = ((ImageView) screen.findViewById(id)).getColorFilter();
        return tint.equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private void tap(View view) {
        view.performClick();
        // Each click is followed by deliver(), so the assertions read the service after the
        // click's work was handed on.
        host.deliver();
    }

    private Menu optionsMenu() {
        // Items come from the toolbar's menu, where the screen placed them.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        // Only idles; tests that read the service after choose() call host.deliver() themselves.
        ScreenTestSupport.idle();
    }

}
