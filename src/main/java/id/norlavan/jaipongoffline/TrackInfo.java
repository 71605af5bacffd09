package id.norlavan.jaipongoffline;

/**
 * Artist, album and year read from a track's tags; a missing tag is null.
 */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * The year stays the tag's text; it is not parsed as a number.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
