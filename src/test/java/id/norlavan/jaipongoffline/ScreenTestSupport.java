package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts a playlist screen with the host's media registered. Each track asset of a files array is
 * known to ShadowMediaPlayer as a TRACK_MS sound and to ShadowMediaMetadataRetriever with the
 * tags "Artist of FILE", "Album of FILE" and year YEAR; the screens' binds to AudioService get one
 * real AudioService, and deliver() hands it the intents the screens start.
 */
final class ScreenTestSupport {

    /**
     * The length of every registered track, in milliseconds.
     */
    static final int TRACK_MS = 1000;
    static final String YEAR = "1987";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once: every bind and every delivered start reach this one service.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /**
     * Start ids count up from 1, one for each delivered intent.
     */
    private int startId;

    ScreenTestSupport(int... filesArrays) throws IOException {
        // A descriptor is known by its content, as the retriever gets a new one for each read.
        DataSource.setFileDescriptorTransform(ScreenTestSupport::contentKey);
        for (int filesArray : filesArrays) {
            for (String file : app.getResources().getStringArray(filesArray)) {
                AssetFileDescriptor fd = app.getAssets().openFd(Playlist.DEFAULT_AUDIO_FOLDER + "/" + file);
                // The player knows the track by the asset descriptor, with a duration of TRACK_MS
                // and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
                // The retriever knows the tags by descriptor, offset and length. Through
                // contentKey, any later descriptor over the same bytes matches.
                DataSource tags = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + file);
                ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + file);
                ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
                // Closing is allowed because the keys come from content, not from this descriptor.
                fd.close();
            }
        }
        // Any bindService to AudioService gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.get().onBind(new Intent()));
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible; idling then runs
        // what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Runs the AudioService intents started so far; returns the other started intents. */
    List<Intent> deliver() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Delivering an intent may start more; the loop keeps going until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Matched by class name. Intents without a component always go to the returned list.
            if (intent.getComponent() != null && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                others.add(intent);
            }
            // Idles after each intent so its posted work runs before the next one.
            idle();
        }
        return others;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track rows: the RecyclerView stand-in holds them in one LinearLayout. */
    static ViewGroup rows(Activity screen) {
        // Assumes the first child of R.id.recycler is the layout that holds the rows.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** A long press as the window handles it: the row fills a context menu; the titled item goes back. */
    static void chooseFromRow(Activity screen, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own listener fills the menu, as on a real long press.
        rows(screen).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by their shown title, so a renamed string changes which item is
            // picked.
            if (screen.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + screen.getString(titleRes));
    }

    /** Waits, bounded, for a showing dialog that holds the view: the info tasks run on their own thread. */
    static Dialog awaitDialog(int viewId) throws InterruptedException {
        // 400 tries of 25 ms each, about 10 seconds, before it gives up.
        for (int i = 0; i < 400; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("No dialog came");
    }

    /** The user's answer on the system's write-settings screen. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The next activity started for a result with the action; what was started before it is skipped. */
    static Intent startedForResult(ShadowActivity shadow, String action) {
        Intent intent;
        do {
            // Each call consumes one recorded start, so earlier starts with other actions are gone
            // afterwards.
            intent = shadow.getNextStartedActivityForResult().intent;
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** The platform's permission screen answers the storage request through the activity result. */
    void answerPermission(ShadowActivity shadow, int result) {
        Intent request = startedForResult(shadow, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The storage request must put WRITE_EXTERNAL_STORAGE first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the result arrives, so the screen's own permission check agrees with
            // the result.
            shadowOf(app).grantPermissions(names);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    /**
     * Set as ringtone on the row, as the user goes through it: the write-settings screen first,
     * then the storage permission, refused (nothing is set) and then granted (the sound is set).
     */
    void setRingtoneThroughThePermissionSteps(Activity screen, int row) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts refused, so the first attempt goes to the write-settings screen.
        allowWriteSettings(false);
        ShadowActivity shadow = shadowOf(screen);

        // Without the write-settings grant the user is sent to its system screen first.
        chooseFromRow(screen, row, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = startedForResult(shadow, Settings.ACTION_MANAGE_WRITE_SETTINGS);
        allowWriteSettings(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission; refused, nothing is set.
        answerPermission(shadow, PackageManager.PERMISSION_DENIED);
        // A refused permission starts no service and leaves the default ringtone unset.
        assertTrue(deliver().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        chooseFromRow(screen, row, R.string.audio_context_menu_ringtone);
        // The first row the media store inserts gets id 1.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        // Registered before the grant, so the copy has somewhere to write.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, new ByteArrayOutputStream());
        answerPermission(shadow, PackageManager.PERMISSION_GRANTED);
        List<Intent> started = deliver();
        assertEquals(1, started.size());
        assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
        // Runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, started.get(0)).create().handleIntent();
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A started local status page that answers every request, counted in requests, with 404; the caller stops it. */
    static HttpServer failingStatusPage(AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // -1 sends 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Title, artist, album, year and description of a showing track-info dialog; a hidden field counts as empty. */
    static String trackInfo(Dialog dialog) {
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            // A hidden field counts as empty even if it still holds text.
            shown.add(field.getVisibility() == View.VISIBLE ? field.getText().toString() : "");
        }
        // For example "Song|Artist of a.wav|Album of a.wav|1987|" when the description is hidden
        // or empty.
        return String.join("|", shown);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String contentKey(FileDescriptor fd, long offset) {
        try {
            // A positional read leaves the descriptor as it was; the stream is not closed, so fd stays open.
            ByteBuffer head = ByteBuffer.allocate(8192);
            new FileInputStream(fd).getChannel().read(head, offset);
            // Hashes only the bytes actually read, so a short file or a read near the end is keyed
            // by what it has.
            return "content:" + Arrays.hashCode(Arrays.copyOf(head.array(), head.position()));
        } catch (IOException e) {
            // If the read fails, the key falls back to the descriptor and offset.
            return fd + "@" + offset;
        }
    }
}
