package id.norlavan.jaipongoffline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current track, shuffle and repeat modes. The items keep their natural
 * (resource) order; while shuffleMode is SHUFFLE, every index taken or returned by the methods
 * below is a position in the shuffled order instead. The current track is kept as an item, so
 * changing the order or the mode leaves the same track current.
 */
public class Playlist {

    /**
     * The folder under assets that holds the asset tracks. No screen sets audioFolder, so every
     * way of making a playlist uses this.
     */
    public static final String DEFAULT_AUDIO_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a next/previous press; AUTOMATIC is the player moving on when a track ends.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String className;
    public Type type = Type.AUTOMATIC;
    public String title;
    public String creator;
    public String annotation;
    public String info;
    public String image;
    // When the tracks were made; the playlist file's timestamp, which its max age is measured by.
    public long creationTime;
    public String audioFolder = DEFAULT_AUDIO_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // The player's state for this playlist, copied in by the screens; not saved to the file.
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Fixed at construction: order has one slot per item, so this list must not change size
     * afterwards.
     */
    private final List<AudioItem> items;
    // Natural indexes in shuffled order.
    private final int[] order;
    // Natural index of the current item, -1 for none.
    private int current;

    /**
     * Starts in natural order with the first track current, or with none (-1) when empty.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        current = items.isEmpty() ? -1 : 0;
    }

    private int toNatural(int index) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[index] : index;
    }

    /**
     * Finds a natural index's shown position by a linear search of order, giving -1 when it is
     * absent. An input of -1 passes through unchanged.
     */
    private int toIndex(int natural) {
        if (natural < 0 || shuffleMode != ShuffleMode.SHUFFLE) {
            return natural;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == natural) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        // In SHUFFLE, with order [2, 0, 1], getItem(0) is the third item.
        return isValidIndex(index) ? items.get(toNatural(index)) : null;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return toIndex(current);
    }

    /**
     * An index out of range leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            current = toNatural(index);
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Returns a shown position, so the result depends on shuffleMode.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(getItem(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(getItem(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new shuffled order, with the current track first so the rest all follow it.
     */
    public void shuffle() {
        // With 4 items and current 2, shuffled holds 0, 1 and 3 in random order, then gets 2 in
        // front: e.g. [2, 3, 0, 1]. With no current track, all indexes are shuffled.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != current) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, new Random());
        if (current != -1) {
            shuffled.add(0, current);
        }
        // The order is rebuilt whatever shuffleMode is. It only takes effect while SHUFFLE.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * True when both lists show the same items in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areEqual(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for the same playlist, maybe another copy of it: the ids match.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean isSame(Playlist other) {
        return other == this;
    }

    /**
     * Moves to the previous track; from the first, to the last only when repeating all tracks.
     */
    public boolean previous() {
        // With no current track the index is -1, so nothing moves and false is returned.
        int index = getCurrentIndex();
        if (index > 0) {
            setCurrentIndex(index - 1);
            return true;
        }
        if (index == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track that follows, or returns false when none does. A track that ends on its
     * own is played again with ONE_TRACK; after the last, ALL_TRACKS goes back to the first.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int index = getCurrentIndex();
        // With no current track, this starts at the first shown track.
        if (index == -1) {
            setCurrentIndex(0);
            return true;
        }
        // Returns true without moving, so the player starts the same track again. A manual press
        // still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (index + 1 < size()) {
            setCurrentIndex(index + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(0);
            return true;
        }
        return false;
    }

    /**
     * Playlists are shared by the screens and the audio service without locks, so they are
     * compared and swapped on the main thread only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are swapped on the main thread only");
        }
    }

    /**
     * Whether the tracks named by the two arrays must be expanded by the playlist manager, which
     * is so when any of them is a remote playlist. Only reads the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // A shorter array ends the check, as in addItems.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops keys put with a null value, so null fields are absent from the file.
        // optString(..., null) reads them back as null.
        json.put("id", id);
        json.put("name", name);
        json.put("className", className);
        json.put("type", type.name());
        json.put("title", title);
        json.put("creator", creator);
        json.put("annotation", annotation);
        json.put("info", info);
        json.put("image", image);
        json.put("creationTime", creationTime);
        json.put("audioFolder", audioFolder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // Written as the natural index, not a shown position, and read straight back into current.
        json.put("currentIndex", current);
        JSONArray orderJson = new JSONArray();
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            // order[i] is written alongside the i-th natural item, so both arrays have one entry
            // per track.
            orderJson.put(order[i]);
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.type.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("order", orderJson);
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.className = json.optString("className", null);
        playlist.type = Type.valueOf(json.getString("type"));
        playlist.title = json.optString("title", null);
        playlist.creator = json.optString("creator", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.info = json.optString("info", null);
        playlist.image = json.optString("image", null);
        playlist.creationTime = json.getLong("creationTime");
        // Files without audioFolder fall back to the default folder.
        playlist.audioFolder = json.optString("audioFolder", DEFAULT_AUDIO_FOLDER);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray orderJson = json.getJSONArray("order");
        // Keeps order the same length as the tracks, one natural index per item; the array was
        // sized from the tracks.
        if (orderJson.length() != items.size()) {
            throw new JSONException("order and tracks differ in length");
        }
        for (int i = 0; i < orderJson.length(); i++) {
            playlist.order[i] = orderJson.getInt(i);
        }
        playlist.current = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Makes playlists: from the four parallel track arrays of a screen, or with no tracks as the
     * placeholder the playlist manager expands.
     */
    public static class Builder {
        public String id;
        public String name;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String title;
        public String creator;
        public String annotation;
        public String info;
        public String image;
        public long creationTime;

        /**
         * expand reads the entries a plain Builder collected through this field.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is not kept: fromResources is handed its own.
         */
        public Builder(Context context) {
        }

        Builder() {
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            addItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
            return this;
        }

        // The same index in each array is the same track; a shorter array ends the list.
        void addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            int count = Math.min(Math.min(files.length, titles.length),
                Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; i < count; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.Type.parse(trackTypes[i], files[i])));
            }
        }

        /**
         * The id is the one given, else the name, else the class name.
         */
        public Playlist build() {
            // A copy, so items added to the builder later don't reach a built playlist, whose
            // order array has a fixed size.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = (id != null) ? id : ((name != null) ? name : className);
            playlist.name = name;
            playlist.className = className;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            // 0 means unset and takes the current time.
            playlist.creationTime = (creationTime != 0) ? creationTime : System.currentTimeMillis();
            // The first natural track is current, so it stays first in the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays on the playlist manager's worker thread: remote
     * playlist entries are fetched and replaced by the tracks they list, the rest are copied.
     */
    public static class PlaylistExpander extends Builder {
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2;
        /**
         * (?i) accepts File1, file1 and FILE1. Group 1 is lowercased and looked up in PLS_KEYS, so
         * file, title and length fill slots 0, 1 and 2.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
        private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");
        /**
         * "#EXTINF:-1,Radio" gives length -1 (live) and title "Radio". Anything between the length
         * and the comma is skipped.
         */
        private static final Pattern EXTINF_LINE = Pattern.compile("#EXTINF:\\s*(-?\\d+)[^,]*,(.*)");

        /**
         * Volatile so a thread other than the one running expand sees the changes.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = RUNNING;
            Builder entries = new Builder();
            entries.addItems(files, titles, descriptions, trackTypes);
            // cancelled is checked between entries only, so a fetch in progress runs to its end.
            for (int i = 0; i < entries.items.size() && !cancelled; i++) {
                AudioItem entry = entries.items.get(i);
                // Non-playlist entries keep their place, and a remote list's tracks go where its
                // entry stood.
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                try {
                    readRemotePlaylist(entry.uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
            state = FINISHED;
            return this;
        }

        /**
         * Adds the entries of an .m3u or .pls list. A length of -1 marks a live stream.
         */
        private void readRemotePlaylist(String url) throws IOException {
            List<String> lines = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try {
                // Only 200 is accepted; other 2xx codes fail too.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimmed, so "[playlist]" and the key patterns match despite surrounding
                    // spaces.
                    lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }

            // Only a first line of [playlist] selects .pls. Everything else is read as .m3u.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                //  .pls: FileN=, TitleN=, LengthN=
                TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    Matcher matcher = PLS_LINE.matcher(line);
                    if (matcher.matches()) {
                        Integer number = Integer.valueOf(matcher.group(2));
                        // Lines with the same number fill one slot array, and a repeated key keeps
                        // the later value.
                        if (!entries.containsKey(number)) {
                            entries.put(number, new String[3]);
                        }
                        entries.get(number)[PLS_KEYS.indexOf(matcher.group(1).toLowerCase(Locale.US))] =
                            matcher.group(3).trim();
                    }
                }
                for (String[] entry : entries.values()) {
                    // Numbers with a title or length but no file are skipped.
                    if (entry[0] != null) {
                        addRemoteItem(url, entry[0], entry[1], "-1".equals(entry[2]));
                    }
                }
            } else {
                //  .m3u: an optional "#EXTINF:length,title" line before each entry
                String title = null;
                boolean live = false;
                for (String line : lines) {
                    Matcher matcher = EXTINF_LINE.matcher(line);
                    if (matcher.matches()) {
                        live = "-1".equals(matcher.group(1));
                        title = matcher.group(2).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addRemoteItem(url, line, title, live);
                        // The title and live flag apply to the next entry line only.
                        title = null;
                        live = false;
                    }
                }
            }
        }

        private void addRemoteItem(String listUrl, String file, String title, boolean live)
                throws IOException {
            String uri = new URL(new URL(listUrl), file).toString();
            items.add(new AudioItem(uri, title, null, live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        @Override
        public Playlist build() {
            return (failed || cancelled) ? null : super.build();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files folder: JSON holding the
     * playlist and a timestamp, the time its tracks were made.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2;

        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long timestampMillis;

        private volatile int state = PENDING;
        private boolean failed;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one
         * IOException. Stops early, with nothing read, when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Returns with playlist and timestampMillis unchanged and failed unset.
                        // The finally still makes state FINISHED.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Written by save from the playlist's creationTime.
                timestampMillis = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                state = FINISHED;
            }
        }

        /**
         * context is unused. Returns the playlist last loaded or the one given to the constructor,
         * or null if there is neither.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes a temporary file first and renames it, so the file is never left half-written.
         */
        public void save(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("version", 1);
                json.put("timestamp", playlist.creationTime);
                json.put("playlist", playlist.toJson());
                File file = new File(context.getFilesDir(), filename);
                // In the same folder as the target, so the rename stays within one file system.
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                    // Synced before the rename so the renamed file has all its bytes on disk.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Can't rename " + temp + " to " + file);
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Can't write playlist " + filename, e);
            } finally {
                state = FINISHED;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }
}
