package id.norlavan.jaipongoffline;

/**
 * How the player gets web tracks. The ordinal is sent as the PLAYER_TYPE extra, always 0.
 */
public enum StreamMode {
    /**
     * STREAM's ordinal stays 0 only while it remains the first constant.
     */
    STREAM
}
