package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Where an episode's audio was found: the final url of a remote uri, or the path of a local file.
 */
public class ResolvedTrack
{
    public final String url;
    public final boolean remote;

    ResolvedTrack(String url, boolean remote)
    {
        this.url = url;
        this.remote = remote;
    }

    /**
     * Artist, album and year from the track's own metadata; null when it has none of them. Throws
     * a RuntimeException when the track can't be read.
     */
    public TrackInfo readInfo()
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (remote) retriever.setDataSource(url, new HashMap<String, String>());
            else retriever.setDataSource(url);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) return null;
            TrackInfo info = new TrackInfo();
            if (artist != null) info.artist = artist;
            if (album != null) info.album = album;
            if (year != null) info.year = year;
            return info;
        }
        finally
        {
            try { retriever.release(); } catch (IOException ignored) {}
        }
    }
}
