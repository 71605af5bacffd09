package id.norlavan.jaipongoffline;

/**
 * What a SHOUTcast server's status page (7.html) tells about a live stream. The shared empty
 * instance stands for "no metadata" and is recognised by identity.
 */
public final class StreamMetadata {

    /**
     * Callers compare with == empty(): a parsed page with the same values is a different object
     * and counts as metadata.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream (online), 0 when none does (offline). */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String title;

    /**
     * The arguments come in the order of the status page's fields.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing on the stream; "" when the server names none, never null.
     */
    public String getTitle() {
        return title;
    }
}
