/*
 * Lists the states a playlist manager can report, grouped by operation. Loading, expanding and
 * saving each have an in-progress value, an outcome and an error value; saving has no cancelled
 * value.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * What a playlist manager did last. The managers store it by name() in their preferences and
 * read it back with valueOf, so the names must stay as they are.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** Loaded within the maximum age. */
    FRESH,
    /** Older than the maximum age, or stamped in the future. */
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
