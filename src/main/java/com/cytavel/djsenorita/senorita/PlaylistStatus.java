/*
 * Lists statuses for the three operations, loading, expanding and saving, each with its running
 * state and outcomes.
 */
package com.cytavel.djsenorita.senorita;

/** What a playlist manager is doing or last did. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
