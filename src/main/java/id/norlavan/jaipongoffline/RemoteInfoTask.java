package id.norlavan.jaipongoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a live stream's metadata from its SHOUTcast server's status page, http://host:port/7.html.
 * The page body is one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself hold commas).
 */
public class RemoteInfoTask extends BaseMetadataTask<String> {

    /** onResponse code: no status page could be fetched (bad URL, network error, HTTP error). */
    public static final int NO_PAGE = -1;
    /** onResponse code: a page came back, but it holds no status line. */
    public static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Applies to connecting and to each read on its own, so a whole fetch can take longer than 10
     * s.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** The status line is short; a server that sends audio instead is not read further. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    /**
     * DOTALL lets the body span lines; the reluctant .*? stops at the first </body>. Without a
     * body tag the whole page is parsed.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Takes the charset from the Content-Type header, e.g. "text/html; charset=ISO-8859-1" gives
     * ISO-8859-1; an optional opening quote is skipped.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)",
        Pattern.CASE_INSENSITIVE);

    /**
     * Told how the fetch went, then given the metadata (StreamMetadata.empty() when there is
     * none). onResponse comes on the task's thread with the stream uri and either the HTTP status
     * of a status page that was read, NO_PAGE or NOT_A_STATUS_PAGE; onMetadata on the UI thread.
     */
    public interface ResultListener {
        void onResponse(String uri, int code);

        void onMetadata(StreamMetadata metadata);
    }

    public RemoteInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    StreamMetadata load(String uri) {
        StreamMetadata metadata = null;
        int code;
        try {
            URL streamUrl = new URL(uri);
            // The status page sits at the server's root, whatever path the stream has.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            URLConnection connection = pageUrl.openConnection();
            // E.g. a file: or ftp: uri ends here and is reported as NO_PAGE through the catch
            // below.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not a web address: " + uri);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                // A SHOUTcast v1 server sends the page only to browsers; others get the audio.
                http.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Connects first; a connection failure throws IOException and becomes NO_PAGE.
                code = http.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    metadata = parse(read(http));
                    if (metadata == null) {
                        code = NOT_A_STATUS_PAGE;
                    }
                } else {
                    code = NO_PAGE;
                }
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            code = NO_PAGE;
        }
        // A cancelled fetch says nothing about the stream.
        if (!isCancelled()) {
            ((ResultListener) listener).onResponse(uri, code);
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        ((ResultListener) listener).onMetadata(metadata != null ? metadata : StreamMetadata.empty());
    }

    private static String read(HttpURLConnection http) throws IOException {
        String charset = "UTF-8";
        String type = http.getContentType();
        if (type != null) {
            Matcher m = CHARSET.matcher(type);
            if (m.find()) {
                charset = m.group(1);
            }
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = http.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            // The limit is checked before each read, so a page can exceed it by up to 4095 bytes:
            // 16384 + 4095 at most.
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return page.toString(charset);
    }

    /**
     * Returns null when the page holds no status line: fewer than seven fields, or a count that
     * is not a number.
     */
    static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // fromHtml drops tags and decodes entities such as &amp; before the fields are split.
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        // The limit of 7 keeps commas in the title: "5,1,10,100,4,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                // Spaces around a number are allowed; any field that is not an int rejects the
                // whole page.
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], fields[6].trim());
    }
}
