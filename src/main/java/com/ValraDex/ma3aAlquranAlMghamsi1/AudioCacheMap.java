/*
 * Tracks, per uri, a download's status, progress, completion flag, file path and temp path, capped
 * at a capacity with the oldest item dropped first. Every change goes through obtainItem, which
 * creates the item on first touch and trims; reads of an unknown uri return defaults and add
 * nothing. Status changes go to the StatusListener, and files deleted by eviction go to the
 * MapListener. write and read persist the items as a magic number, a count, then the same fields
 * per item in the same order.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/*
 *  The AudioCacheMap keeps a CacheItem for each uri, oldest first. The saver, loader and updater
 *  use a map on their worker threads, so every access locks it.
 */

public class AudioCacheMap
{
  /**
   * With capacity 0 any item added is dropped at once; AudioItem reads the cache directory from
   * it.
   */
  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
  /**
   * Written first by write and checked first by read, so a stream of other data is refused.
   */
  private static final int MAGIC = 0x41434d50;

  public interface MapListener
  {
    void onDeleteResult(String uri, String fileName, boolean deleted);
  }

  /**
   * Both listeners are volatile because they are read outside the lock; each is copied to a local
   * before the null check.
   */
  public volatile MapListener mapListener;
  public volatile AudioCacheApi.StatusListener statusListener;
  private final int capacity;
  /**
   * Insertion order, not access order: reading an item does not make it newer, and only merge
   * moves an entry to the end.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(int capacity, MapListener mapListener)
  {
    this.capacity = capacity;
    this.mapListener = mapListener;
  }

  /**
   * An item is added on its first change. Past the capacity the oldest item is dropped, and its
   * file, if there is one, is deleted and reported to the MapListener.
   */
  private CacheItem obtainItem(String uri)
  {
    CacheItem item = items.get(uri);

    if (item == null)
    {
      item = new CacheItem();
      item.filePath = createFilePath(uri);
      items.put(uri, item);
      trimToCapacity();
    }
    return item;
  }

  private void trimToCapacity()
  {
    Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();

    // Example: capacity 2 with items a, b, c removes a only; capacity 0 empties the map.
    while ((items.size() > capacity) && iterator.hasNext())
    {
      Map.Entry<String, CacheItem> oldest = iterator.next();
      File file = new File(oldest.getValue().filePath);

      // The entry is removed even when its file cannot be deleted; the listener then gets deleted
      // as false.
      iterator.remove();
      if (file.exists())
      {
        boolean deleted = file.delete();
        MapListener listener = mapListener;
        if (listener != null) listener.onDeleteResult(oldest.getKey(), file.getPath(), deleted);
      }
    }
  }

  /**
   * The file name is made from the uri alone, keeping its extension, so a uri always maps to the
   * same file.
   */
  private String createFilePath(String uri)
  {
    String name = String.valueOf(uri);
    String lastSegment = name.replaceAll("[?#].*", "");
    lastSegment = lastSegment.substring(lastSegment.lastIndexOf('/') + 1);
    String extension = lastSegment.matches(".*\\.[A-Za-z0-9]{1,5}") ? lastSegment.substring(lastSegment.lastIndexOf('.')) : "";

    // nameUUIDFromBytes is name-based, so equal uris give equal names; a null uri is hashed as the
    // text "null".
    return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + extension;
  }

  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = items.get(uri);

    if (item != null) return item;
    else return CacheItem.empty();
  }

  public synchronized CacheItem.Status getStatus(String uri)
  {
    CacheItem item = items.get(uri);

    if (item != null) return item.status;
    else return CacheItem.Status.NONE;
  }

  public void setStatus(String uri, CacheItem.Status status)
  {
    boolean changed;

    synchronized (this)
    {
      // Creating the item here can evict the oldest item, and that eviction happens under this
      // lock.
      CacheItem item = obtainItem(uri);
      changed = (item.status != status);
      item.status = status;
    }
    // The listener runs after the lock is released, and only when the status actually changed.
    AudioCacheApi.StatusListener listener = statusListener;
    if (changed && (listener != null)) listener.onStatusChanged(uri, status);
  }

  public synchronized int getProgress(String uri)
  {
    CacheItem item = items.get(uri);

    if (item != null) return item.progress;
    else return 0;
  }

  public synchronized void setProgress(String uri, int progress)
  {
    obtainItem(uri).progress = progress;
  }

  /**
   * Two separately locked steps, so another thread can see the new progress before the new status.
   */
  public void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
  {
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  public synchronized void setCompleted(String uri, boolean completed)
  {
    obtainItem(uri).completed = completed;
  }

  public synchronized boolean isInCache(String uri)
  {
    return items.containsKey(uri);
  }

  public synchronized boolean isAvailable(String uri)
  {
    CacheItem item = items.get(uri);

    // Needs both the completed flag and a file that exists now; a file deleted outside this map
    // makes it false.
    return (item != null) && item.completed && new File(item.filePath).exists();
  }

  public String getCacheDirectory()
  {
    // Not locked; it builds the same path on every call.
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ValraDex.ma3aAlquranAlMghamsi1/files/audio").getPath();
  }

  public synchronized String getFilePath(String uri)
  {
    CacheItem item = items.get(uri);

    // An unknown uri gets the path it would be given, and no item is added.
    if (item != null) return item.filePath;
    else return createFilePath(uri);
  }

  synchronized void setFilePath(String uri, String path)
  {
    obtainItem(uri).filePath = path;
  }

  public String createTempPath(String uri)
  {
    return getFilePath(uri) + ".tmp";
  }

  public synchronized void setTempPath(String uri, String path)
  {
    obtainItem(uri).tempPath = path;
  }

  public synchronized String getTempPath(String uri)
  {
    CacheItem item = items.get(uri);

    if (item != null) return item.tempPath;
    else return "";
  }

  /**
   * The other map's items are added as the newest, replacing this map's items for the same uris.
   */
  public void merge(AudioCacheMap other)
  {
    // Merging a map into itself is skipped.
    if ((other == null) || (other == this)) return;
    Map<String, CacheItem> otherItems;

    // Other's items are copied under other's lock, and that lock is released before this one is
    // taken, so the two are never held together.
    synchronized (other)
    {
      otherItems = new LinkedHashMap<>(other.items);
    }
    synchronized (this)
    {
      for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
      {
        // Removing first moves the uri to the end as newest; a put alone would leave it in its old
        // place. The CacheItem objects are then shared by both maps.
        items.remove(entry.getKey());
        items.put(entry.getKey(), entry.getValue());
      }
      trimToCapacity();
    }
  }

  synchronized void write(DataOutputStream out) throws IOException
  {
    // The field order must match read exactly, or read misparses every item that follows.
    out.writeInt(MAGIC);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      CacheItem item = entry.getValue();

      out.writeUTF(entry.getKey());
      out.writeUTF(item.filePath);
      out.writeUTF(item.tempPath);
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
      out.writeBoolean(item.completed);
    }
  }

  /**
   * Throws IOException when the stream is not a cache file.
   */
  synchronized void read(DataInputStream in) throws IOException
  {
    if (in.readInt() != MAGIC) throw new IOException("Not an audio cache file");
    // A count of zero or less reads no items.
    for (int count = in.readInt(); count > 0; count--)
    {
      String uri = in.readUTF();
      CacheItem item = new CacheItem();

      item.filePath = in.readUTF();
      item.tempPath = in.readUTF();
      // An unknown status name throws IllegalArgumentException, which the loader answers with
      // ERROR.
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.progress = in.readInt();
      item.completed = in.readBoolean();
      // A uri that appears twice keeps its first position and takes the later values.
      items.put(uri, item);
    }
    // A file with more items than the capacity keeps its last ones, deleting the files of the
    // dropped items.
    trimToCapacity();
  }
}
