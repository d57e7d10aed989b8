package com.ValraDex.ma3aAlquranAlMghamsi1;

/**
 * How an episode that is not cached is played: streamed from its uri, or downloaded first and
 * played from the cache. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
