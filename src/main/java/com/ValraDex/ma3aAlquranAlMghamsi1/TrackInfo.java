package com.ValraDex.ma3aAlquranAlMghamsi1;

/**
 * What the track's own metadata says of it; a missing value is an empty string.
 */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";
}
