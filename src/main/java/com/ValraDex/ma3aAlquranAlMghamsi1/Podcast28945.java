package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

// SKELETON: to be written (issues 4 and 5).
public class Podcast28945 extends Activity
{
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackNote, trackUrl;
    boolean ready;

    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return null;
    }

    static void access$2700(Podcast28945 podcast, AudioItem item, ResolvedTrack track) {}
    static void access$4500(Podcast28945 podcast) {}
    static void access$4700(Podcast28945 podcast) {}
    static void access$4900(Podcast28945 podcast) {}
}
