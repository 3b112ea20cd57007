/*
 * Lists the stages a playlist manager's request can be in: loading, expanding and saving, each
 * with success, failure or cancellation.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Where a playlist manager's last request stands. The managers store it by name.
 */
public enum PlaylistStatus {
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
