/*
 * Tests RemoteInfoTask against a status page that a local HttpServer hands only to browser user
 * agents. Each run executes the task, waits for it, and then idles the main looper so the listener
 * callbacks land in results. The callbacks arrive in a fixed order: the stream URI and a response
 * code from onResponse, then the metadata from onMetadata. The one test changes page between runs
 * to cover a good page, a page without the status line, and a 404.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A SHOUTcast server's status page, served on 127.0.0.1, read by RemoteInfoTask.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    private HttpServer server;
    /**
     * Rebuilt in each setup from the real port; the path ends in ";stream.mp3".
     */
    private String stream;
    /** The page for a browser (others get audio, as from a v1 server); null answers 404. */
    private volatile String page;
    /**
     * Volatile because the handler writes it on the server's thread and the test thread reads it.
     */
    private volatile String requestedPath;
    /**
     * Flat record of callbacks, three entries per run (uri, code, metadata), cleared before each
     * later run so indexes restart at 0.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestedPath = exchange.getRequestURI().getPath();
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Any agent without "Mozilla" gets audio bytes, so the metadata assertions can
                // pass only if the task's request carries a browser-like agent.
                String body = agent != null && agent.contains("Mozilla") ? page : "ID3 audio";
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends no body, which is the case for both the 404 and an empty
                // page.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void statusPageGivesMetadataAndEveryFailureReachesTheScreen() throws Exception {
        // The fields after <body> read 3 current, status 1, peak 10, max 100, unique 2 and bitrate
        // 128, then the title. The title itself holds a comma and the &amp; entity, and the test
        // expects both the comma and a decoded "&".
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>3,1,10,100,2,128,Artist - Song, Live &amp; Loud</body></html>";
        run(new RemoteInfoTask(resultListener()));
        // The task asks for /7.html on the stream's host, not the stream path.
        assertEquals("/7.html", requestedPath);
        // onResponse reports the stream URI that was passed in, not the status page URL.
        assertEquals(stream, results.get(0));
        assertEquals(200, results.get(1));
        StreamMetadata metadata = (StreamMetadata) results.get(2);
        assertEquals("Artist - Song, Live & Loud", metadata.getTitle());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);

        // A page without the status line: the stream is named as bad (-3), and the dialog gets
        // empty metadata.
        page = "<html><body>Server is busy</body></html>";
        results.clear();
        run(new RemoteInfoTask(resultListener()));
        assertEquals(stream, results.get(0));
        assertEquals(RemoteInfoTask.NOT_A_STATUS_PAGE, results.get(1));
        assertSame(StreamMetadata.empty(), results.get(2));

        // No page at all (-1): the dialog still gets empty metadata, so the progress dialog goes.
        page = null;
        results.clear();
        run(new RemoteInfoTask(resultListener()));
        assertEquals(RemoteInfoTask.NO_PAGE, results.get(1));
        assertSame(StreamMetadata.empty(), results.get(2));
    }

    private RemoteInfoTask.ResultListener resultListener() {
        return new RemoteInfoTask.ResultListener() {
            @Override
            public void onResponse(String uri, int code) {
                results.add(uri);
                results.add(code);
            }

            @Override
            public void onMetadata(StreamMetadata loaded) {
                results.add(loaded);
            }
        };
    }

    // Waits for the fetch, then lets the main looper deliver the result.
    private void run(RemoteInfoTask task) throws Exception {
        // get throws if the task has not finished within 20 seconds, which fails the test instead
        // of letting it hang.
        task.execute(stream).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
