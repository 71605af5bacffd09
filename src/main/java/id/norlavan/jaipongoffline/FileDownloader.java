/*
 * Runs every download on one worker thread; the main thread starts and cancels requests. A start
 * intent adds a Request to the shared requests list, and an ExecutorService job runs it. The
 * CANCEL action only sets the cancelled flag of matching requests, and download() checks that flag
 * before it connects and between reads. Both threads change the list and lastStartId while holding
 * the list's lock. After each download the worker removes the request and, once the list is empty,
 * tries to stop the service.
 */
package id.norlavan.jaipongoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP(S). A start intent without an action asks for one download, of the
 * FROM_URI extra to the TO_PATH extra; downloads run one at a time on a worker thread. Each step
 * is sent as a local broadcast carrying the request's extras: DOWNLOADING, PROGRESS (with
 * PROGRESS_BYTES and TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The
 * CANCEL action stops the downloads of its FROM_URI asked for before its TIMESTAMP.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "id.norlavan.jaipongoffline.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Used for both the connect and the read timeout, so a silent server fails the download after
     * 30 s.
     */
    private static final int TIMEOUT_MS = 30000;
    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_NS = 500000000L;

    /**
     * A download asked for
     */
    private static class Request {
        final Intent intent;
        final String uri;
        final long timestamp;
        /**
         * Set by the main thread and read in the worker's copy loop, hence volatile.
         */
        volatile boolean cancelled;

        Request(Intent intent) {
            this.intent = intent;
            uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A request sent without TIMESTAMP gets 0, so any CANCEL for its uri matches it.
            timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        }
    }

    // Downloads queued or running; guarded by itself, as is lastStartId
    private final List<Request> requests = new ArrayList<>();
    /**
     * stopSelf(lastStartId) from the worker stops the service only if no start command came in
     * after it, so a request added meanwhile keeps the service alive.
     */
    private int lastStartId;
    private ExecutorService worker;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A single thread runs downloads one at a time, in the order they were asked for.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (requests) {
            lastStartId = startId;
            if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                // A CANCEL without TIMESTAMP uses Long.MAX_VALUE and so cancels every request of
                // that uri. For example, before = 1000 cancels requests stamped 1000 or earlier,
                // but not one stamped 1001.
                long before = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
                for (Request request : requests) {
                    if (request.uri != null && request.uri.equals(uri) && request.timestamp <= before) {
                        // A request still queued is only marked here. It sends CANCELLED when its
                        // turn comes, without connecting.
                        request.cancelled = true;
                    }
                }
            } else if (intent != null) {
                final Request request = new Request(intent);
                // Added before it is queued, so the emptiness check below sees it and the service
                // is not stopped.
                requests.add(request);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(request);
                        synchronized (requests) {
                            requests.remove(request);
                            if (requests.isEmpty()) {
                                stopSelf(lastStartId);
                            }
                        }
                    }
                });
            }
            // A CANCEL, a null intent, or a start that finds no work stops the service at once.
            if (requests.isEmpty()) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (requests) {
            for (Request request : requests) {
                // A running copy loop stops at its next check. shutdown() still lets the queued
                // jobs run, and each of them reports CANCELLED.
                request.cancelled = true;
            }
        }
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Runs one download on the worker thread. The file is written beside its target as
     * TO_PATH + ".part" and renamed when complete, so a refused, failed or cancelled download leaves
     * no file behind.
     */
    private void download(Request request) {
        Intent intent = request.intent;
        if (request.cancelled) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            // Checked before any connection is made, so a refused overwrite costs no network
            // traffic.
            if (!overwrite && target.exists()) {
                throw new IOException("File exists: " + toPath);
            }
            URLConnection urlConnection = new URL(request.uri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP(S) address: " + request.uri);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + request.uri);
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // "Audio/MPEG ; x=1" gives "audio/mpeg", so the refused list must hold lowercase
                // types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + ": " + request.uri);
                }
            }

            // Unknown length is sent as total 0
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            // Starts one interval in the past so that the first chunk read sends a PROGRESS at
            // once.
            long reported = System.nanoTime() - PROGRESS_INTERVAL_NS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect between chunks. A
                // read that blocks still waits up to the read timeout.
                while (!request.cancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.nanoTime() - reported >= PROGRESS_INTERVAL_NS) {
                        reported = System.nanoTime();
                        send("PROGRESS", intent, done, total);
                    }
                }
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (request.cancelled) {
                part.delete();
                send("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                // done and total are byte counts, and total is 0 when the server sent no length.
                send("DOWNLOADED", intent, done, total);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            // An IOException caused by a cancel, such as a stream cut off mid-read, is reported as
            // CANCELLED rather than ERROR.
            if (request.cancelled) {
                send("CANCELLED", intent);
            } else {
                Intent broadcast = broadcast("ERROR", intent);
                // The message is the exception's own, so it may be null.
                broadcast.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String event, Intent request) {
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell downloads apart by FROM_URI and
        // TO_PATH.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(String event, Intent request) {
        localBroadcastManager.sendBroadcast(broadcast(event, request));
    }

    private void send(String event, Intent request, long done, long total) {
        Intent broadcast = broadcast(event, request);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
