/*
 * Runs SetRingtoneService synchronously through Robolectric's IntentService controller and reads
 * its outcome from local broadcasts. The receiver is registered before each test and removed after
 * it, so results holds only the actions of the current test. A readable asset should be copied
 * into a new media store entry that becomes the default ringtone. A missing asset should only
 * produce an ERROR broadcast.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Both the intent extras and the broadcast actions share this prefix.
     */
    private static final String PREFIX = "id.norlavan.jaipongoffline.SetRingtoneService.";

    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cutting the prefix keeps only the short action name, so "…SetRingtoneService.ERROR"
            // is recorded as "ERROR".
            results.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered through the main looper, so they reach this receiver only
        // once the looper is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    // As the screens start it: the item, the playlist's audio folder and the type.
    private void setRingtone(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", Playlist.DEFAULT_AUDIO_FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread. The idle that follows delivers
        // the broadcasts it posted before any assertion reads results.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCopiedTrackBecomesTheDefaultRingtone() throws Exception {
        // The media store's first new entry; the host's part is where its bytes go.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // With this stream registered, the resolver's output stream for entry writes into copied,
        // so the copied bytes can be checked.
        shadowOf(context.getContentResolver()).registerOutputStream(entry, copied);

        setRingtone(new AudioItem("tone_216003_1.wav", "Tone A", "440 Hz", AudioItem.Type.ASSET));

        assertEquals("[RINGTONE_SET]", results.toString());
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        InputStream asset = context.getAssets().open("audio/tone_216003_1.wav");
        // The whole asset has to match the copy byte for byte, not just its length.
        assertArrayEquals(asset.readAllBytes(), copied.toByteArray());
        asset.close();
        // The first insert is the new media store row. Its display name is the item title plus the
        // file's extension: "Tone A" + ".wav".
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Tone A.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAsAnError() {
        // No asset exists under this name, so reading it fails; exactly one ERROR broadcast and no
        // default ringtone are expected.
        setRingtone(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET));

        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
