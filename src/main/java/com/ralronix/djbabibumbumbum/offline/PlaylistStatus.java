package com.ralronix.djbabibumbumbum.offline;

/**
 * The step a PlaylistManager is at, kept in its preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one loses the saved step.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_SAVING
}
