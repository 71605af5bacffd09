package id.norlavan.jaipongoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the entry of the screen's track files array: a file name
 * under the playlist's audio folder in assets, an http(s) file, or a live stream. The uri is also
 * the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, read by name from the screens' track types arrays. Only ASSET, URL and
     * STREAM tracks are ever played: a PLAYLIST entry names a remote .m3u or .pls list that the
     * playlist manager expands into the tracks it lists.
     */
    public enum Type {
        ASSET,
        URL,
        STREAM,
        PLAYLIST;

        /**
         * Live streams have no end: they can't be set as sounds or downloaded, and their track
         * info comes from the stream server.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * An empty or unknown type name is taken from the file: a uri with a scheme is a web
         * file, anything else an asset.
         */
        static Type parse(String typeName, String file) {
            if (typeName != null) {
                // Trimmed and upper-cased with the US locale, so " url " still matches URL and no
                // device locale changes the letters.
                String name = typeName.trim().toUpperCase(java.util.Locale.US);
                for (Type type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            // Anything containing "://", such as an http address, becomes URL. A bare name such as
            // "a.mp3" becomes ASSET.
            return (file != null && file.contains("://")) ? URL : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    // Not in the resource arrays; a remote playlist may give the artist.
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, which isSameAs never matches.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /**
     * Tracks are equal when uri, type and title all match, with nulls matching nulls. Description,
     * artist, album and year are not compared.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return same(a.uri, b.uri) && a.type == b.type && same(a.title, b.title);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * This compares the uri only. A null or empty uri never matches, not even the item itself.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        // The scheme check is case-sensitive and covers only http and https.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Whether the audio cache can download the file: a web file that is not a live stream.
     */
    public boolean isDownloadable() {
        // A URL-type entry with any other scheme is not downloadable.
        return type == Type.URL && isWebUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. type must not be null,
        // because its name is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
