/*
 * Robolectric tests that drive Playlist through its public API and check the result of each step.
 * One test builds a playlist from resource arrays, the way a non-expandable screen does, and
 * checks it track by track. Two more tests check how shuffle and repeat modes move the current
 * index. The last test expands remote m3u and pls lists served by a local HttpServer. Each test
 * builds its own playlist, so no playlist state carries over between tests; only the application
 * context is shared.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // The way Audio216003.onCreate builds its playlist when it isn't expandable.
    private Playlist build() {
        // The builder gets its name before fromResources and build are called on it.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio216003/playlist_693658_677140_216003";
        return builder.fromResources(context, R.array.Audio216003_track_files,
            R.array.Audio216003_track_titles, R.array.Audio216003_track_descriptions,
            R.array.Audio216003_track_types).build();
    }

    @Test
    public void resourceArraysGiveTheTracksInOrder() throws Exception {
        // The types array calls for no expansion, which is why build() can go straight through
        // fromResources instead of PlaylistExpander.
        assertFalse(Playlist.isExpandable(context, R.array.Audio216003_track_types,
            R.array.Audio216003_track_files));
        Playlist playlist = build();
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio216003_track_files);
        String[] titles = res.getStringArray(R.array.Audio216003_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio216003_track_descriptions);
        // The playlist must hold exactly one item per entry of the files array; the null check
        // after the loop confirms that nothing lies past the end.
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            // Every resource track must be a local asset, neither live nor downloadable.
            assertTrue(item.isAsset() && !item.type.isLive() && !item.isDownloadable());
            // The track resolves to a file under assets the way the player opens it.
            InputStream in = context.getAssets().open(playlist.audioFolder + "/" + item.uri);
            in.close();
        }
        // A freshly built playlist starts on its first track.
        assertEquals(0, playlist.getCurrentIndex());
        assertNull(playlist.getItem(files.length));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = build();
        // Index 2 is chosen so that shuffling has to move the current track to the front; the
        // arrays must hold at least three tracks.
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        // After shuffle the current track sits first in the shuffled order.
        assertEquals(0, playlist.getCurrentIndex());
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        // The set is as large as the playlist only if no uri appears twice in the shuffled order.
        assertEquals(playlist.size(), uris.size());

        // Going back to SEQUENTIAL restores the original order without another call, so the same
        // track is current at index 2 again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertSame(current, playlist.getCurrentItem());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastTrack() {
        Playlist playlist = build();
        int last = playlist.size() - 1;
        // Starting on the last track leaves nothing after it to advance to.
        playlist.setCurrentIndex(last);

        // With the default repeat mode, an automatic advance past the end returns false and the
        // index stays where it was.
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: an automatic advance succeeds but stays on the same track.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());
        // A next press doesn't repeat the track.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index back to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void remotePlaylistsExpandIntoTheirTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first entry has length -1 and an absolute URL, so it becomes a live item. The second
        // entry, song.mp3, is relative and must resolve against the list's URL.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n#EXTINF:61,Song\nsong.mp3\n");
        serve(server, "/list.pls", "[playlist]\nFile1=http://127.0.0.1/a.mp3\nTitle1=A\nLength1=30\nNumberOfEntries=1\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // One ASSET entry plus two PLAYLIST entries whose lists hold 2 and 1 tracks gives 1 +
            // 2 + 1 = 4 items, in input order.
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                new String[]{"local.wav", base + "/list.m3u", base + "/list.pls"},
                new String[]{"Local", "", ""}, new String[]{"", "", ""},
                new String[]{"ASSET", "PLAYLIST", "PLAYLIST"}).build();
            assertEquals(4, playlist.size());
            assertEquals("id", playlist.id);
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Radio", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).type.isLive());
            assertEquals(base + "/song.mp3", playlist.getItem(2).uri);
            assertTrue(playlist.getItem(2).isDownloadable());
            assertEquals("A", playlist.getItem(3).title);

            // A list that can't be read fails the expansion.
            assertNull(new Playlist.PlaylistExpander("id", "title").expand(new String[]{base + "/none.m3u"},
                new String[]{""}, new String[]{""}, new String[]{"PLAYLIST"}).build());
        } finally {
            // Sits in finally so the port is released even when an assertion fails; 0 means no
            // wait for open exchanges.
            server.stop(0);
        }
    }

    /**
     * The path answers every request with 200 and the UTF-8 body, with Content-Length set to the
     * byte count. Closing the body stream ends the exchange.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
