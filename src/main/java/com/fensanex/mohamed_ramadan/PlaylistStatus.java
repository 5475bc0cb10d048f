package com.fensanex.mohamed_ramadan;

/**
 * The last state of a playlist manager, stored in its preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops older stored values from matching.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
