package com.ValraDex.ma3aAlquranAlMghamsi1;

// SKELETON: to be written (issue 7).
public class AudioCacheMap
{
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public MapListener mapListener;
    public AudioCacheApi.StatusListener statusListener;

    public interface MapListener
    {
        void onDeleteResult(String uri, String fileName, boolean deleted);
    }

    public AudioCacheMap(int capacity, MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    public void setStatus(String uri, CacheItem.Status status) {}
    public int getProgress(String uri) { return 0; }
    public void setProgress(String uri, int progress) {}
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {}
    public void setCompleted(String uri, boolean completed) {}
    public boolean isInCache(String uri) { return false; }
    public boolean isAvailable(String uri) { return false; }
    public String getCacheDirectory() { return ""; }
    public String getFilePath(String uri) { return ""; }
    public String createTempPath(String uri) { return ""; }
    public void setTempPath(String uri, String path) {}
    public String getTempPath(String uri) { return ""; }
    public void merge(AudioCacheMap other) {}
}
