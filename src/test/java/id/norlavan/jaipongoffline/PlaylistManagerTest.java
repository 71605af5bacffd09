/*
 * Tests the three playlist managers as started services, each answering under its own action
 * prefix. listen clears the recorded broadcasts and re-registers the receiver for one prefix, and
 * it must run before intent and assertBroadcast, which read that prefix. start sends intents to a
 * single instance with rising start ids, and await insists on an exact broadcast count. The
 * playlist being worked on is passed in and read back through each manager's static
 * current-playlist accessors. The result status is kept in SharedPreferences and read through
 * readStatus.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extras share this prefix whatever the manager, while actions and broadcasts use the
     * manager's own prefix.
     */
    private static final String EXTRA = "id.norlavan.jaipongoffline.PlaylistManager.extra.";
    /**
     * Every manager and every test reads and writes this one file name.
     */
    private static final String FILE = "Audio216003_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts for the current prefix in arrival order; listen empties the list.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private String prefix;

    private void listen(String managerPrefix) {
        prefix = managerPrefix;
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregisters first, so that the receiver does not keep its filter for the previous prefix
        // as well.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private Intent intent(Class<? extends Service> manager, String action) {
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /**
     * Every manager is given the Audio216003 arrays, and SAVE_AFTER_EXPANDING makes a successful
     * expand report EXPANDED and then SAVED.
     */
    private Intent expandIntent(Class<? extends Service> manager) {
        return intent(manager, "EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio216003_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio216003_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio216003_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio216003_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Starts the manager with the intents, as startService does, and waits for count broadcasts.
    private <S extends Service> ServiceController<S> start(Class<S> manager, int count, Intent... intents)
            throws InterruptedException {
        // Needs at least one intent; all of them go to this one created instance, with start ids
        // 1, 2 and so on.
        ServiceController<S> service = Robolectric.buildService(manager, intents[0]).create();
        services.add(service);
        int startId = 1;
        for (Intent intent : intents) {
            service.withIntent(intent).startCommand(0, startId++);
        }
        await(count);
        return service;
    }

    /**
     * Waits up to ten seconds for count broadcasts, idling the main looper so they are delivered.
     * It then waits another 100 ms and fails if more than count arrived.
     */
    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < count) {
            if (System.currentTimeMillis() > end) {
                fail("Broadcasts " + received.size() + " of " + count);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nothing more than expected arrives.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, received.size());
    }

    private void assertBroadcast(int index, String name, String status) {
        Intent intent = received.get(index);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        // A null status skips the check of the STATUS extra.
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * An empty playlist with a name and the Audio216003 class; the expand fills in its tracks.
     */
    private Playlist placeholder() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio216003/playlist_693658_677140_216003";
        builder.className = "id.norlavan.jaipongoffline.Audio216003";
        return builder.build();
    }

    // Each manager expands the arrays, saves the result, and loads it back.
    private void expandSaveLoad(Class<? extends Service> manager, String managerPrefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) throws Exception {
        listen(managerPrefix);
        Playlist placeholder = placeholder();
        setCurrent.accept(placeholder);
        // Two broadcasts are expected: the expand, then the save that follows it.
        start(manager, 2, expandIntent(manager));
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        // The expanded playlist keeps the id of the placeholder.
        assertEquals(placeholder.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        Playlist expanded = getCurrent.get();
        String[] titles = context.getResources().getStringArray(R.array.Audio216003_track_titles);
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
        }

        // Index 1 is set so that the load can show the current position survived the file.
        expanded.setCurrentIndex(1);
        setCurrent.accept(null);
        listen(managerPrefix);
        // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
        start(manager, 1, intent(manager, "SAVE"));
        assertBroadcast(0, "ERROR", "ERROR_SAVING");
        setCurrent.accept(expanded);
        listen(managerPrefix);
        start(manager, 2, intent(manager, "SAVE"),
            intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertBroadcast(0, "PLAYLIST_SAVED", null);
        assertBroadcast(1, "PLAYLIST_LOADED", null);
        assertEquals(placeholder.id, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        // The load makes a new object, with the same order and the same current index.
        assertTrue(loaded != expanded && loaded.hasSameOrder(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH.name(), context.getSharedPreferences(
            managerPrefix.substring(0, managerPrefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        // The managers run one after another in a single test, each setting up its own listener.
        expandSaveLoad(Audio216003_PlaylistManager.class, Audio216003_PlaylistManager.getActionPrefix(),
            Audio216003_PlaylistManager::setCurrentPlaylist, Audio216003_PlaylistManager::getCurrentPlaylist);
        expandSaveLoad(Audio216005_PlaylistManager.class, Audio216005_PlaylistManager.getActionPrefix(),
            Audio216005_PlaylistManager::setCurrentPlaylist, Audio216005_PlaylistManager::getCurrentPlaylist);
        expandSaveLoad(Audio216043_PlaylistManager.class, Audio216043_PlaylistManager.getActionPrefix(),
            Audio216043_PlaylistManager::setCurrentPlaylist, Audio216043_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void oldOrMissingFilesAreNotLoaded() throws Exception {
        Class<Audio216003_PlaylistManager> manager = Audio216003_PlaylistManager.class;
        listen(Audio216003_PlaylistManager.getActionPrefix());
        Playlist old = placeholder();
        // Created two days ago, which is older than the one-day limit of the LOAD below.
        old.creationTime = System.currentTimeMillis() - 2 * 86400000L;
        Audio216003_PlaylistManager.setCurrentPlaylist(old);
        start(manager, 2, intent(manager, "SAVE"),
            intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        // The save succeeds; the load is refused with the STALE status.
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "STALE");
        assertEquals(PlaylistStatus.STALE, Audio216003_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // The load intent the screens hand out takes a file of any age.
        listen(Audio216003_PlaylistManager.getActionPrefix());
        start(manager, 1, Audio216003_PlaylistManager.createLoadIntent(context, FILE));
        assertBroadcast(0, "PLAYLIST_LOADED", null);

        listen(Audio216003_PlaylistManager.getActionPrefix());
        context.deleteFile(FILE);
        // This LOAD carries no maximum age; with the file deleted, it reports NOT_FOUND.
        start(manager, 1, intent(manager, "LOAD"));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
    }

    @Test
    public void cancelledExpandReportsOnce() throws Exception {
        Class<Audio216003_PlaylistManager> manager = Audio216003_PlaylistManager.class;
        listen(Audio216003_PlaylistManager.getActionPrefix());
        Audio216003_PlaylistManager.setCurrentPlaylist(placeholder());
        // CANCEL arrives before EXPAND, so only one broadcast comes: the expand reports that it
        // was cancelled, and it is not saved.
        start(manager, 1, intent(manager, "CANCEL"), expandIntent(manager));
        assertBroadcast(0, "ERROR", "CANCELLED_EXPANDING");
        // The cancelled expand leaves the current playlist set.
        assertNotNull(Audio216003_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
            Audio216003_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
