/*
 * Holds the cache's record for one uri as plain public fields, with a Status enum whose constants
 * each carry a string resource id that getLabel turns into display text through a Context.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;

/**
 * The cache's record of one uri: where its file goes, how far it was played, and its status.
 */
public class CacheItem
{
    public enum Status
    {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId)
        {
            this.labelId = labelId;
        }

        public String getLabel(Context context)
        {
            return context.getString(labelId);
        }
    }

    /**
     * Both paths start as empty strings rather than null, so a fresh record can be read without
     * null checks.
     */
    public String filePath = "";
    public String tempPath = "";
    public Status status = Status.NONE;
    public int progress;
    public boolean completed;

    /**
     * Returns a new record on each call, with status NONE, progress 0 and completed false.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
