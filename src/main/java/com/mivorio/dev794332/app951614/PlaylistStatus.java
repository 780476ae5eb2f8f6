/*
 * Loading and expanding each have in-progress, success, error and cancel states; saving has
 * in-progress, success and error only.
 */
package com.mivorio.dev794332.app951614;

/**
 * State of a playlist manager's last load, expansion or save. It is stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
