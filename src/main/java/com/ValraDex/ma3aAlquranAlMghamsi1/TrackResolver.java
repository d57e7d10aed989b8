package com.ValraDex.ma3aAlquranAlMghamsi1;

// SKELETON: to be written (issue 5).
public class TrackResolver
{
    public interface ResolveListener
    {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }
}
