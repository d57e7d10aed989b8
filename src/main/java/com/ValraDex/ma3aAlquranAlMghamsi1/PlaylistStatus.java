/*
 * Lists the stages of loading, expanding and saving a playlist, including their error and
 * cancelled outcomes.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
