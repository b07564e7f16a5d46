/*
 * Each action has its own group of values, led by an in-progress state; UNKNOWN stands before any
 * action.
 */
package com.ralnodor.lyodratrending;

/**
 * Where the PlaylistManager's last action stands; stored by name in its preferences.
 */
enum PlaylistStatus {
    /**
     * The names are stored, so renaming a constant leaves earlier stored names unreadable.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
