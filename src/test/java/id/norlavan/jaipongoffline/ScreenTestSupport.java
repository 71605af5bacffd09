package id.norlavan.jaipongoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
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

    static final int TRACK_MS = 1000;
    static final String YEAR = "1987";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    private int startId;

    ScreenTestSupport(int... filesArrays) throws IOException {
        // A descriptor is known by its content, as the retriever gets a new one for each read.
        DataSource.setFileDescriptorTransform(ScreenTestSupport::contentKey);
        for (int filesArray : filesArrays) {
            for (String file : app.getResources().getStringArray(filesArray)) {
                AssetFileDescriptor fd = app.getAssets().openFd(Playlist.DEFAULT_AUDIO_FOLDER + "/" + file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
                DataSource tags = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + file);
                ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + file);
                ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
                fd.close();
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.get().onBind(new Intent()));
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Runs the AudioService intents started so far; returns the other started intents. */
    List<Intent> deliver() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                others.add(intent);
            }
            idle();
        }
        return others;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track rows: the RecyclerView stand-in holds them in one LinearLayout. */
    static ViewGroup rows(Activity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** A long press as the window handles it: the row fills a context menu; the titled item goes back. */
    static void chooseFromRow(Activity screen, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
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

    private static String contentKey(FileDescriptor fd, long offset) {
        try {
            // A positional read leaves the descriptor as it was; the stream is not closed, so fd stays open.
            ByteBuffer head = ByteBuffer.allocate(8192);
            new FileInputStream(fd).getChannel().read(head, offset);
            return "content:" + Arrays.hashCode(Arrays.copyOf(head.array(), head.position()));
        } catch (IOException e) {
            return fd + "@" + offset;
        }
    }
}
