/*
 * Reads a uri's download progress and cache status, and reports status changes.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

public interface AudioCacheApi
{
    int getProgress(String uri);

    CacheItem.Status getStatus(String uri);

    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
