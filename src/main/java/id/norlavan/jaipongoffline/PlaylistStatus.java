package id.norlavan.jaipongoffline;

/**
 * What a playlist manager last did with its playlist. Stored by name in the manager's
 * preferences, so the names must stay as they are.
 */
public enum PlaylistStatus {
    /**
     * The order may change freely, since the name is stored, not the ordinal.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
