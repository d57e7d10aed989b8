/*
 * Receives the metadata read from a track; the info passed in may be null.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
