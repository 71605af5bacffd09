/*
 * Runs AudioCacheService under Robolectric the way the screens start it, with audio served by an
 * in-process HttpServer on the loopback address. Services the cache starts wait in Robolectric's
 * started-service queue. runStartedServices takes each one from that queue and gives it to a
 * worker instance, either a new one or one that is still running. await keeps doing that and
 * idling the main looper until a condition on the recorded broadcasts holds. Every local broadcast
 * the tests check is added to one list, which last and count search. The gate latch holds back the
 * rest of /slow.mp3 so that a cancel can arrive mid-download; tearDown opens it.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * AudioCacheService started by intents as the screens start it, with the services it starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) run as the framework
 * would, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and component name the tests build, so each
     * name is P plus a suffix.
     */
    private static final String P = "id.norlavan.jaipongoffline.";
    /**
     * Name the cache is selected, saved and loaded under; after a save, app.getFileStreamPath
     * finds it in the app's files directory.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Services that runStartedServices runs itself; any other started intent is only collected in
     * otherStarts.
     */
    private static final Class<?>[] WORKERS = {
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from a Random seeded with 7, so every run serves the same 50000 bytes, and
     * the saved file is compared with them byte for byte.
     */
    private final byte[] audio = new byte[50000];
    /**
     * Stays closed until the cancel test or tearDown counts it down; only the gated /slow.mp3
     * response waits on it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every recorded broadcast in arrival order, so last returns the latest match and count counts
     * repeats.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents aimed at services outside WORKERS, such as the AudioService play intent sent
     * through an autoplay PendingIntent.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Every controller built, both cache and worker, so that tearDown destroys each one.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * At most one live instance per worker class name, as the framework keeps a single instance of
     * a started service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id last given to each worker instance; runStartedServices compares it with the id the
     * instance stopped itself with.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ExecutorService serverThreads;
    private HttpServer server;
    /**
     * Start ids for workers, shared by all worker classes and pre-incremented, so the first one
     * given is 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(audio);
        serverThreads = Executors.newCachedThreadPool();
        // Port 0 makes the system pick a free port, which url reads back; a backlog of 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets other requests be served while a /slow.mp3 handler is blocked on the
        // gate.
        server.setExecutor(serverThreads);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", audio, false));
        // An HTML page under an .mp3 path, so the cache must reject it by its content type and not
        // by its name.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8",
                "<html>Not here</html>".getBytes(StandardCharsets.UTF_8), false));
        // Sends part of the file, then the rest once the gate opens. Other paths answer 404.
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", audio, true));
        server.start();

        // The registry is static: start from an empty one, as a new process does.
        AudioCacheService.registerMap(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opens the gate first, so that a handler still holding /slow.mp3 writes the rest and ends
        // instead of waiting out its ten seconds.
        gate.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // stop(0) closes the server without waiting for open exchanges; shutdownNow then
        // interrupts any handler thread still running.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    @Test
    public void downloadIsCachedSavedLoadedAndDeleted() throws Exception {
        String url = url("/song.mp3");
        // A screen without the service bound asks by intent; then it binds and selects the file.
        ServiceController<AudioCacheService> controller = startCache(cacheIntent("DOWNLOAD", url));
        // Binding and selecting after the first start means that the save this download triggers
        // is written to CACHE_FILE.
        AudioCacheService cache = bindAndSelect(controller);
        // await runs the downloader and saver the cache starts, until the cache reports that the
        // file was saved.
        await("the cache file saved", () -> last("AudioCache.broadcast.SAVED") != null);

        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        File file = new File(item.fileName);
        // The downloaded file sits directly in the directory of the selected cache map.
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(item.fileName, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
        // Once the download is finished, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Play-from-cache of a cached track plays it at once, without a foreground download.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // Asks again for a track that is already cached, adding an autoplay PendingIntent that
        // targets AudioService.
        Intent again = cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // Start id 2, because startCache used 1 for this instance.
        controller.withIntent(again).startCommand(0, 2);
        await("already in cache", () -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        // The PendingIntent's service start appears in the started-service queue; since
        // AudioService is not a worker, runStartedServices files it in otherStarts.
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The service ends (saving its change), the process ends, and a new instance loads the file.
        controller.destroy();
        // Removed, so tearDown does not destroy this controller a second time.
        controllers.remove(controller);
        // Two saver broadcasts: one after the download and one from the save on destroy.
        await("the save on destroy", () -> count("AudioCacheSaver.broadcast.SAVED") == 2);
        // Clears the static registry again, so the new instance has to read the map back from the
        // file.
        AudioCacheService.registerMap(CACHE_FILE, null);
        Intent load = cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", CACHE_FILE);
        ServiceController<AudioCacheService> second = startCache(load);
        await("the cache file loaded", () -> last("AudioCacheLoader.broadcast.LOADED") != null);
        // Looked up through the static registry, because this instance has not been bound or
        // selected yet.
        CacheItem loaded = AudioCacheService.getCacheMap(CACHE_FILE).getItem(url);
        assertTrue(loaded.saved);
        assertEquals(item.fileName, loaded.fileName);

        AudioCacheService cache2 = bindAndSelect(second);
        // Start id 2 for the second instance; the load used 1.
        second.withIntent(cacheIntent("DELETE", url)).startCommand(0, 2);
        await("the delete", () -> last("AudioCache.broadcast.DELETED") != null);
        // The delete removes the file on disk and clears the item's saved flag.
        assertTrue(!file.exists() && !cache2.getCacheItem(url).saved);
    }

    @Test
    public void refusedFailedAndCancelledDownloadsLeaveNoFile() throws Exception {
        String page = url("/page.mp3");
        // No context is registered for this path, so the server answers it with 404.
        String missing = url("/missing.mp3");
        String slow = url("/slow.mp3");
        ServiceController<AudioCacheService> controller = startCache(cacheIntent("DOWNLOAD", page));
        AudioCacheService cache = controller.get();
        // The page arrives with a 200 status, so the only grounds for the error are its text/html
        // type, which the ERROR broadcast's message names.
        await("the refusal", () -> cache.getCacheItem(page).status == CacheItem.CacheStatus.ERROR);
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));

        // Start ids go on rising for the same instance: 2 here and 3 for the slow download.
        controller.withIntent(cacheIntent("DOWNLOAD", missing)).startCommand(0, 2);
        await("the 404", () -> cache.getCacheItem(missing).status == CacheItem.CacheStatus.ERROR);
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("HTTP 404"));

        // A bound screen cancels once the first bytes are written.
        controller.withIntent(cacheIntent("DOWNLOAD", slow)).startCommand(0, 3);
        // Progress is only reported after respond has flushed the first 10000 bytes; the other
        // 40000 bytes wait for the gate.
        await("the first bytes", () -> last("FileDownloader.broadcast.PROGRESS") != null);
        cache.cancelDownload(slow);
        // Hands over any service intent queued so far while the body is still held back, so that
        // the cancel lands before the download could finish.
        runStartedServices();
        // Only now is the remainder written, after the cancel has been made.
        gate.countDown();
        await("the cancel", () -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        Intent status = last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(slow, status.getStringExtra(P + "extra.FILE"));
        assertEquals("CANCELLED", status.getStringExtra(P + "extra.STATUS"));

        // None of the three downloads, refused, failed or cancelled, leaves a file in the cache
        // directory.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedAfterwards() throws Exception {
        String url = url("/song.mp3");
        ServiceController<AudioCacheService> controller = startCache(cacheIntent("DOWNLOAD", url));
        bindAndSelect(controller);
        await("the cache file saved", () -> last("AudioCache.broadcast.SAVED") != null);

        // A save starts; before it ends, a new request for the cached track marks it ready.
        controller.withIntent(cacheIntent("SAVE_CACHE", null)).startCommand(0, 2);
        // The service stamps saves and changes with the wall clock, so the change comes a few ms later.
        Thread.sleep(10);
        // Start id 3; this request comes after the SAVE_CACHE command and before await runs any
        // started worker.
        controller.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 3);
        // The second saver broadcast is the one from the SAVE_CACHE command.
        await("the save", () -> count("AudioCacheSaver.broadcast.SAVED") == 2);

        // So a save of changes only still has that change to write.
        controller.withIntent(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 4);
        // A third save happens even with ONLY_IF_CHANGED, because the change stamped after the
        // earlier save is still pending.
        await("the save of the change", () -> count("AudioCacheSaver.broadcast.SAVED") == 3);
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        // Saves under a file name other than CACHE_FILE, with no cache selected, so that file
        // exists for the loads below.
        ServiceController<AudioCacheService> controller =
                startCache(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "other.dat"));
        await("the save", () -> last("AudioCacheSaver.broadcast.SAVED") != null);
        Intent load = cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "other.dat");
        // Two loads of the same file with start ids 2 and 3; each must produce one more LOADED
        // broadcast from the cache, so a second load of an already loaded file still reports.
        for (int i = 1; i <= 2; i++) {
            controller.withIntent(load).startCommand(0, 1 + i);
            // Copied into an effectively final local so the lambda can capture it.
            int loads = i;
            await("load " + i, () -> count("AudioCache.broadcast.LOADED") == loads);
        }
    }

    /**
     * Declares the full body length before writing anything. For a gated response it writes and
     * flushes the first 10000 bytes, waits on the gate, then writes the rest; for example, a
     * 50000-byte body is sent as 10000 bytes, then 40000 bytes.
     */
    private void respond(HttpExchange exchange, String type, byte[] body, boolean gated) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length makes HttpServer send a fixed Content-Length, so the client knows the
        // full size from the start.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int first = gated ? 10000 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (gated) {
                // The await result is ignored: after ten seconds without the gate, the rest is
                // written anyway.
                gate.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away
        }
    }

    private String url(String path) {
        // Uses the same loopback address the server is bound to, with the port it was given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Explicit intent to AudioCacheService with action P + "AudioCache.action." + action; FROM_URI
     * is added only when a url is given.
     */
    private Intent cacheIntent(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        return url != null ? intent.putExtra(P + "extra.FROM_URI", url) : intent;
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        // Creates the service and delivers the intent with start id 1; later commands to the same
        // controller pass 2, 3 and so on.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    // What the screens' cache connection does once connected
    private AudioCacheService bindAndSelect(ServiceController<AudioCacheService> controller) {
        // The binder's service field holds the instance the screens reach through the connection.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(cacheIntent("START", null));
        AudioCacheService cache = (AudioCacheService) binder.service.get();
        // After this, the bound instance uses CACHE_FILE as its map.
        cache.selectCache(CACHE_FILE);
        return cache;
    }

    /**
     * Hands each started service intent to its service, creating the service unless a running
     * instance has not stopped itself since its last start.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Pops intents until the queue is empty; an intent queued while an earlier one is handled
        // is picked up in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> worker = null;
            for (Class<?> c : WORKERS) {
                // Workers are matched by the class name in the intent's explicit component.
                if (c.getName().equals(intent.getComponent().getClassName())) {
                    worker = (Class<? extends Service>) c;
                }
            }
            if (worker == null) {
                otherStarts.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(worker.getName());
            // Mirrors stopSelf(startId): a worker counts as stopped only if it stopped itself with
            // its most recent start id. For example, stopSelf(3) after start 4 keeps the instance,
            // while stopSelf(4) gets it destroyed and rebuilt.
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()
                    && shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(controller.get())) {
                controller.destroy();
                controllers.remove(controller);
                controller = null;
            }
            if (controller == null) {
                // A new instance is built with the intent and created; the startCommand below then
                // delivers it.
                controller = Robolectric.buildService(worker, intent).create();
                controllers.add(controller);
                running.put(worker.getName(), controller);
            }
            // The id is stored before the start command, so a stopSelf made during onStartCommand
            // is compared with this very id.
            lastStartIds.put(controller.get(), ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    /**
     * Polls for up to ten seconds. Each round runs the started services and idles the main looper,
     * which delivers local broadcasts and posted work, before checking the condition. The
     * assertion fails with the given description once the deadline has passed; the short sleep
     * gives the server and worker threads time to move on.
     */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Latest broadcast with action P + action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Number of recorded broadcasts with action P + action, repeats included.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
