package id.norlavan.jaipongoffline;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, by key (the track's uri). Thread-safe: the cache service, the
 * loader, saver and updater services and the screens' sync tasks use maps from several threads.
 * Items are kept as CacheItem snapshots; every setter replaces the key's item, creating it when
 * the key is not tracked yet.
 */
public class AudioCacheMap {
    /**
     * Told when the map removes a cached file itself.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * The map that stands for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Format of the cache file: this version, the item count, then per item its key, file name,
    // saved flag, status name, progress and position.
    private static final int FILE_VERSION = 1;

    /**
     * Volatile so a listener set on one thread is seen on others; setStatus reads it once into a
     * local.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    // Guarded by this
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem get(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as CacheItem.empty() without being added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem old;
        synchronized (this) {
            old = get(key);
            // A new item replaces the old one, so a snapshot a caller already holds never changes.
            items.put(key, new CacheItem(key, status, old.saved, old.fileName, old.progress, old.position));
        }
        // The listener hears of changes only, and outside the lock.
        StatusListener listener = statusListener;
        // Compared with the status before the change, so setting the same status twice notifies
        // once.
        if (listener != null && old.status != status) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return get(key).status;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem old = get(key);
        items.put(key, new CacheItem(key, old.status, old.saved, old.fileName, progress, old.position));
    }

    public synchronized void setSaved(String key, boolean saved) {
        CacheItem old = get(key);
        items.put(key, new CacheItem(key, old.status, saved, old.fileName, old.progress, old.position));
    }

    public synchronized void setPath(String key, String path) {
        CacheItem old = get(key);
        // A null path is stored as "", which contains() reads as "no file".
        items.put(key, new CacheItem(key, old.status, old.saved, path != null ? path : "", old.progress, old.position));
    }

    /**
     * Path of the key's file, "" when the key has none.
     */
    public synchronized String getPath(String key) {
        return get(key).fileName;
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem old = get(key);
        items.put(key, new CacheItem(key, old.status, old.saved, old.fileName, old.progress, position));
    }

    /**
     * Whether the map has an item for the key.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the map has a file path for the key.
     */
    public synchronized boolean contains(String key) {
        // An item can be tracked and still have no file, e.g. one that only has a status.
        return get(key).fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        return get(key);
    }

    /**
     * Copies the other map's items into this one; where both track a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself is skipped.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy;
        // The other map's lock is released before this one is taken, so two maps never hold both
        // locks at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys already present keep their place in the order; new keys go to the end.
            items.putAll(copy);
        }
    }

    /**
     * Folder of the cached audio files, in the app's files folder.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no file has yet, for the download of the url. The name is the
     * url's last segment behind a prefix made from the whole url, with a number added while the
     * name is taken: "http://host/a/song.mp3" gives "4f1c0e2a_song.mp3", then "4f1c0e2a_song-1.mp3".
     */
    public String createTempPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hash can be negative; toHexString then gives its eight-digit two's complement form.
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // The prefix and underscore come first, so any dot is past position 0 and "x_a.b.mp3"
        // splits into "x_a.b" and ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(File file) throws IOException {
        // A map read from a file has no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int version = in.readInt();
            if (version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version + ": " + file);
            }
            // A count of 0 or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                String fileName = in.readUTF();
                boolean saved = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, reported
                // below as a bad cache file.
                CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(in.readUTF());
                // A download that was running when the file was written ended with its process:
                // it is queued again.
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    status = CacheItem.CacheStatus.QUEUED;
                }
                // Arguments are evaluated left to right, so progress is read before position, as
                // write stores them.
                map.items.put(key, new CacheItem(key, status, saved, fileName, in.readInt(), in.readInt()));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file: " + file, e);
        }
        return map;
    }

    /**
     * Writes the map to the file, through a temporary file beside it, so a failed write leaves the
     * old file whole.
     */
    void write(File file) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            // Copied under the lock, so the setters don't wait for the disk while the file is
            // written.
            copy = new LinkedHashMap<>(items);
        }
        // The temporary file sits in the same folder so it can be renamed over the old one.
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(copy.size());
            for (CacheItem item : copy.values()) {
                // writeUTF throws for a string over 65535 encoded bytes, which fails the whole
                // write.
                out.writeUTF(item.key);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.saved);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        }
        // When the rename fails, the temporary file is removed and the old file is kept.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
