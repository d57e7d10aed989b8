/*
 * Keeps the download state of audio items in a live AudioCacheMap and coordinates four worker
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater records downloads that belong to another cache file. Requests
 * come from bound clients or from start intents. Each worker's replies come back as local
 * broadcasts to an inner receiver registered in onCreate, which updates the map and re-broadcasts
 * AudioCache events. Each status change on the live map stamps lastSaveRequestTime, and a save
 * starts when that stamp is newer than the last completed save, for example when the last counted
 * download reply brings foregroundCount to zero, or in onDestroy.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  The AudioCacheService service performs operations on a cache of downloaded audio in the background
 *  and notifies listeners of changes in cache status (through an AudioCacheMap).
 *
 *   Cache maps are shared with the saver and loader services through a static registry of
 *   AudioCacheMap instances keyed by the cache file name.
 */

public class AudioCacheService extends Service implements AudioCacheApi
{
  /**
   * Static, so every instance in the process shares it. It is created by the first
   * registerCacheMap call, so getCacheMap returns null until then. Entries stay after the service
   * switches away from a file, which lets switchToFile reuse a map registered earlier instead of
   * loading it again.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Assigned in onCreate. Every broadcast helper and statusListener sends through it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Name of the cache file that cacheMap belongs to, set only by switchToFile. Empty means the
   * live map has no file yet; switchCache then merges its entries rather than saving them under a
   * name.
   */
  private String currentFileName = "";
  /**
   * Name of the file a plain load was started for. loadFile drops a second request for the same
   * name, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they name
   * this file.
   */
  private String loadingFileName;
  /**
   * Name of the file a save is running for. startSaving refuses to start a second save of the same
   * name, and saver replies for any other name are ignored.
   */
  private String savingFileName;
  /**
   * A file whose load waits for the running save to end. Any saver reply for the current save
   * starts the load and clears it, and loadFile clears it when it loads that file itself.
   */
  private String pendingFileName = "";
  /**
   * Number of downloads started by downloadAudio whose final reply has not been counted yet. Each
   * counted DOWNLOADED, CANCELLED or ERROR reply lowers it, and reaching zero saves and leaves the
   * foreground. It is clamped so it never stays negative.
   */
  private int foregroundCount;
  /**
   * Built once by getNotificationBuilder and reused, so each caller changes the same builder.
   */
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private NotificationManager notificationManager;
  /**
   * Millisecond time of the last change that needs saving, set by statusListener and by the loader
   * receiver after a load or merge.
   */
  private long lastSaveRequestTime;
  /**
   * Start time of the last save that replied SAVED, not its end time, so changes made during that
   * save still count as unsaved.
   */
  private long lastSavedTime;
  /**
   * Recorded just before the saver starts. Example: a save starts at 1000 and a status change
   * arrives at 1005; SAVED sets lastSavedTime to 1000, and 1005 > 1000 keeps the change unsaved.
   */
  private long savingStartTime;
  /**
   * URIs handed to the downloader whose final reply has not arrived. It is null rather than empty:
   * addPendingDownload creates it, and every removal sets it back to null once the last entry
   * goes, so each reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Optional extra receiver of status changes. statusListener calls it after sending the
   * STATUS_CHANGE broadcast, and only when it is non-null.
   */
  private AudioCacheApi.StatusListener listener;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Size argument for every AudioCacheMap this service creates, both in the field initializer and
   * in onCreate and switchToFile.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }

  /**
   * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
   * preferences; for example "old.cache" becomes "notfound_old.cache". mergeAndDelete reads the
   * same key and never asks again for a marked file. apply() writes in the background. Null or
   * empty names are ignored.
   */
  private static void markNotFound(Context service, String fileName)
  {
    if ((fileName == null) || (fileName.length() <= 0)) return;
    SharedPreferences prefs = service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putBoolean("notfound_".concat(fileName), true);
    editor.apply();
  }

  /**
   * Puts the map under the name, or removes the entry when the map is null. A null or empty name
   * changes nothing, and the registry is created on the first call.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map)
  {
    if ((fileName == null) || (fileName.length() <= 0)) return;
    if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
    if (cacheMaps == null) return;
    if (map != null) cacheMaps.put(fileName, map);
    else cacheMaps.remove(fileName);
  }

  /**
   * Asks for a save only when something changed. A running instance is called directly. Otherwise
   * SAVE_CACHE is sent with ONLY_IF_CHANGED and no file name, so onStartCommand saves the current
   * file only if hasUnsavedChanges holds. In a newly created instance both timestamps are 0, so
   * that check is false until a change is recorded.
   */
  static void requestSaveCache(Context context, AudioCacheService service)
  {
    if (service != null) service.saveIfChanged();
    else
    {
      Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Returns null for a null or empty name, before anything has been registered, or when no map is
   * registered under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName)
  {
    if ((fileName == null) || (fileName.length() <= 0)) return null;
    if (cacheMaps == null) return null;
    else return cacheMaps.get(fileName);
  }

  /**
   * Registers the map first, because the saver's intent carries only the file name. Then it
   * records which save is running and when it began, and starts AudioCacheSaver as a foreground
   * service. A call for a different name replaces savingFileName, so replies for the earlier save
   * no longer match and are ignored.
   */
  private void startSaving(String fileName, AudioCacheMap map)
  {
    if ((fileName == null) || (fileName.length() <= 0)) return;
    if ((map == null) || fileName.equals(savingFileName)) return;
    
    Intent intent = new Intent(this, AudioCacheSaver.class);
    registerCacheMap(fileName, map);
    intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME", fileName);
    savingFileName = fileName;
    savingStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Makes the map for fileName the live cacheMap. When none is registered, a fresh map with this
   * service's listeners is created, registered and loaded; the loader's LOADED reply later calls
   * here again and finds it. When one is registered, it takes over the listeners, and if
   * mergeCurrent is set the current map's entries are merged into it. Both branches set
   * currentFileName, which the loader receiver compares against.
   */
  private void switchToFile(String fileName, boolean mergeCurrent)
  {
    AudioCacheMap existingMap = getCacheMap(fileName);

    if (existingMap == null)
    {
      cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
      cacheMap.statusListener = statusListener;
      registerCacheMap(fileName, cacheMap);
      loadFile(fileName);
    }
    else
    {
      // Giving the registered map this service's listeners makes its changes stamp
      // lastSaveRequestTime and go out as STATUS_CHANGE broadcasts.
      existingMap.mapListener = mapListener;
      existingMap.statusListener = statusListener;
      // The merge runs into existingMap, which becomes live. It is skipped when both are the same
      // object, so a map is never merged into itself.
      if (mergeCurrent && (cacheMap != null) && (existingMap != cacheMap)) existingMap.merge(cacheMap);
      cacheMap = existingMap;
    }
    currentFileName = fileName;
  }

  /**
   * True only for a URI sent to the downloader, or reported DOWNLOADING, whose final reply has not
   * been handled.
   */
  final boolean isPending(String uri)
  {
    return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
  }

  @Override
  public final int getProgress(String uri)
  {
    // Returns -1 when there is no live map, which is the case after onDestroy.
    if (cacheMap != null) return cacheMap.getProgress(uri);
    else return -1;
  }

  /**
   * A save starts only when a status change came after the start of the last completed save.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      startSaving(currentFileName, cacheMap);
    }
  }

  /**
   * Each call posts the same notification id, so the system shows one notification however many
   * downloads run. The count rises per call, so that many counted replies are needed before
   * stopForeground.
   */
  private void showForegroundNotification(Notification notification)
  {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * This and the three setters below hand the change to the live map and do nothing when there is
   * none. Status changes reach statusListener through the map.
   */
  public final void setProgress(String uri, int progress)
  {
    if (cacheMap != null) cacheMap.setProgress(uri, progress);
  }

  @SuppressWarnings("WeakerAccess")
  public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
  {
    if (cacheMap != null) cacheMap.setProgressAndStatus(uri, progress, status);
  }

  @SuppressWarnings("unused")
  public final void setStatus(String uri, CacheItem.Status status)
  {
    if (cacheMap != null) cacheMap.setStatus(uri, status);
  }

  @SuppressWarnings("unused")
  public final void setCompleted(String uri, boolean isCompleted)
  {
    if (cacheMap != null) cacheMap.setCompleted(uri, isCompleted);
  }

  /**
   * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this process
   * get it. This one carries the URI as FROM_URI and the existing file path as TO_PATH.
   */
  private void broadcastAlreadyInCache(String uri, String fileName)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ALREADY_IN_CACHE");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH", fileName);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  final void broadcastCancelled(String filename)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.CANCELLED");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  final void broadcastDeleted(String uri, String fileName)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DELETED");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH", fileName);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  final void broadcastDownloaded(String uri, String toPath)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADED");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  /**
   * ERROR is sent in three forms: with a URI and a message, with a message only, or with an empty
   * FILE extra and no message. Receivers must expect FROM_URI and ERROR_MESSAGE to be missing.
   */
  final void broadcastErrorMessage(String uri, String errorMessage)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ERROR");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE", errorMessage);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  private void broadcastDownloading(String uri, String toPath)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADING");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  final void broadcastError(String error)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ERROR");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE", error);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  final void broadcastError()
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ERROR");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE", "");
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  final void broadcastLoaded(String fileName)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.LOADED");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  /**
   * Starts AudioCacheLoader as a plain, not foreground, service. A null or empty name, or the name
   * already loading, returns without a request. loadingFileName is set before the start so a
   * repeat call during the load is dropped, and a pendingFileName naming the same file is cleared
   * so the saver receiver does not load it twice.
   */
  final void loadFile(String filename)
  {
    if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFileName)) return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME", filename);
    loadingFileName = filename;
    startService(intent);
    if (filename.equals(pendingFileName)) pendingFileName = "";
  }

  /**
   * Asks the loader to read an old cache file with MERGE_AND_DELETE. The loader receiver then
   * merges the current entries into it, makes it live under the current name, and deletes and
   * marks the old file. A file already marked not found, or equal to the current file, is skipped.
   * The name must not be null, since length() is called first.
   */
  public final void mergeAndDelete(String oldCacheFileName)
  {
    if (oldCacheFileName.length() <= 0) return;
    boolean isMarkedNotFound = false;

    if (oldCacheFileName.length() > 0)
    {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (prefs != null) isMarkedNotFound = prefs.getBoolean("notfound_".concat(oldCacheFileName), false);
    }
    if (isMarkedNotFound) return;
    if (oldCacheFileName.equals(currentFileName)) return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME", oldCacheFileName);
    intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }

  /**
   * Saving must start before switchToFile, because saveCacheFor saves whatever cacheMap holds, and
   * switchToFile replaces it. The same name returns early. With no live map the saving step is
   * skipped and switchToFile runs directly.
   */
  public final void switchCache(String newFilename)
  {
    if (newFilename.length() <= 0) return;

    if (cacheMap != null)
    {
      if (newFilename.equals(currentFileName)) return;
      if ((currentFileName == null) || (currentFileName.length() <= 0))
      {
        // No cache file yet: the current entries move into the new cache
        switchToFile(newFilename, true);
        return;
      }
      // Registering under the old name keeps that map in the registry once cacheMap points to the
      // new file.
      registerCacheMap(currentFileName, cacheMap);
      saveCacheFor(currentFileName);
    }
    switchToFile(newFilename, false);
  }

  /*
   * Audio Cache API
   */

  @Override
  public final CacheItem.Status getStatus(String uri)
  {
    // NONE when there is no live map. The query methods below also give neutral answers in that
    // case: an empty string, false or CacheItem.empty().
    if (cacheMap != null) return cacheMap.getStatus(uri);
    else return CacheItem.Status.NONE;
  }

  public final String getCacheDirectory()
  {
    if (cacheMap != null) return cacheMap.getCacheDirectory();
    else return "";
  }

  public final CacheItem getCacheItem(String uri)
  {
    if (cacheMap != null) return cacheMap.getItem(uri);
    else return CacheItem.empty();
  }

  public final boolean isInCache(String uri)
  {
    if (cacheMap != null) return cacheMap.isInCache(uri);
    else return false;
  }

  public final boolean isAvailable(String uri)
  {
    if (cacheMap != null) return cacheMap.isAvailable(uri);
    else return false;
  }

  public final String getFilePath(String uri)
  {
    if (cacheMap != null) return cacheMap.getFilePath(uri);
    else return "";
  }

  public final String getTempPath(String uri)
  {
    if (cacheMap != null) return cacheMap.getTempPath(uri);
    else return "";
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled; other states return without sending anything.
   * The request carries the current cache name so the reply can be matched. The CANCELLED status
   * and the lowered count come later from the downloader's CANCELLED broadcast, not from this
   * method.
   */
  public final void cancelDownload(String uri)
  {
    if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) return;
    CacheItem.Status status = cacheMap.getStatus(uri);
    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
    {
      Intent cancelIntent =
          new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      cancelIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
      cancelIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TIMESTAMP", System.currentTimeMillis());
      cancelIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUDIO_CACHE_FILENAME", currentFileName);
      startService(cancelIntent);
    }
  }

  /**
   * Returns true whenever the URI is available in the live map, before the delete has finished,
   * and also when its path is empty and nothing changes. The outcome of an actual delete arrives
   * later as DELETED or ERROR. False means no live map, an empty URI, no storage, or an item that
   * is not available.
   */
  public final boolean deleteAudio(final String uri)
  {
    if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) return false;
    if (!StorageChecker.hasStorage()) return false;

    if (cacheMap.isAvailable(uri))
    {
      final String fileName = cacheMap.getFilePath(uri);

      if ((fileName != null) && (fileName.length() > 0))
      {
        File file = new File(fileName);

        if (file.exists())
        {
          // The map is kept here, so a delete that completes after onDestroy still records it.
          final AudioCacheMap map = cacheMap;
          AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
          {
            @Override
            public final void onDeleteComplete(boolean result)
            {
              if (result)
              {
                map.setCompleted(uri, false);
                map.setStatus(uri, CacheItem.Status.READY);
                broadcastDeleted(uri, fileName);
              }
              else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fileName));
            }
          });

          // The callback runs once the deleter reports the result. Success resets the entry to
          // READY and not completed, the same state a file that was already gone gets at once in
          // the else branch.
          deleter.execute(fileName);
        }
        else
        {
          cacheMap.setCompleted(uri, false);
          cacheMap.setStatus(uri, CacheItem.Status.READY);
        }
      }
      return true;
    }
    else return false;
  }

  /**
   * Never overwrites and passes no PendingIntent, so the downloader's reply can carry the autoplay
   * flag but nothing for this service to send.
   */
  public final boolean downloadAutoplay(String uri, boolean autoplay)
  {
    return downloadAudio(uri, false, autoplay, null);
  }

  /**
   * Order of checks: a pending URI returns true with no new request; without overwrite, an
   * available item whose file exists is marked READY and reported already in cache; an available
   * item whose file is gone falls through to download again. Only a request that reaches the
   * downloader raises foregroundCount and enters pendingDownloads.
   */
  public final boolean downloadAudio(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isPending(uri)) return true;

    if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) return false;
    if (!overwrite && cacheMap.isAvailable(uri))
    {
      String fileName = cacheMap.getFilePath(uri);
      File file = new File(fileName);

      if (file.exists())
      {
        cacheMap.setStatus(uri, CacheItem.Status.READY);
        broadcastAlreadyInCache(uri, fileName);
        return true;
      }
    }
    if (!StorageChecker.hasStorage()) return false;
    // The notification is posted and the count raised only for a request that goes to the
    // downloader, whose final reply lowers it again.
    Notification notification =
        getNotificationBuilder()
            .setContentText("")
            .build();
    showForegroundNotification(notification);

    cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
    // mkdirs() also returns false when the directory already exists, so its result is ignored.
    File dir = new File(cacheMap.getCacheDirectory());
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    // A temp path is created and stored in the map, while the downloader is sent the item's final
    // path as TO_PATH.
    String tempPath = cacheMap.createTempPath(uri);
    cacheMap.setTempPath(uri, tempPath);
    Intent downloadIntent = new Intent(this, FileDownloader.class);
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", uri);
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH", cacheMap.getFilePath(uri));
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ACCEPT_HEADER", "audio/*");
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", autoplay);
    // Replies echo this cache name, which is how FileDownloaderReceiver tells downloads for the
    // current cache from those started under another one.
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUDIO_CACHE_FILENAME", currentFileName);
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT", autoplayIntent);
    downloadIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.OVERWRITE", false);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    downloadIntent.putStringArrayListExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

    startService(downloadIntent);
    // Added after the start request. The downloader is a separate service, so its replies are
    // handled after this method returns and find the URI already pending.
    addPendingDownload(uri);
    return true;
  }

  /*
   * Helper classes
   */

  /************************************************
   *                AudioCacheSaverReceiver
   ************************************************/

  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(@SuppressWarnings("NullableProblems") Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");

        if ((fileName != null) && fileName.equals(savingFileName))
        {
          // The start time is used rather than the current time; see savingStartTime for a worked
          // example.
          lastSavedTime = savingStartTime;
          broadcastSaved(fileName);
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0))
          {
            loadFile(pendingFileName);
            // Also cleared here in case loadFile returned early without clearing it, for example
            // when that name was already loading.
            pendingFileName = "";
          }
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");

        if ((fileName != null) && fileName.equals(savingFileName))
        {
          broadcastCancelled(fileName);
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0))
          {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");

        if ((fileName != null) && fileName.equals(savingFileName))
        {
          broadcastError();
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0))
          {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /************************************************
   *                AudioCacheLoaderReceiver
   ************************************************/

  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(@SuppressWarnings("NullableProblems") Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");
        if ((fileName == null) || (fileName.length() <= 0)) return;

        if (intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.MERGE_AND_DELETE", false))
        {
          boolean merged = false;

          // A merge applies only to a file other than the current one that has a map registered
          // under its name; otherwise no LOADED broadcast is sent.
          if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName))
          {
            AudioCacheMap oldCache = getCacheMap(fileName);

            if (oldCache != null)
            {
              if (oldCache != null)
              {
                oldCache.mapListener = mapListener;
                oldCache.statusListener = statusListener;
                // The current entries are merged into the old file's map, which then becomes the
                // live map under the current name. Its own entry is removed from the registry
                // further down, so only the current name refers to it.
                if ((oldCache != cacheMap) && (cacheMap != null)) oldCache.merge(cacheMap);
                cacheMap = oldCache;
                registerCacheMap(currentFileName, cacheMap);
              }
              // getFileStreamPath resolves the name in the app's private files directory. The
              // delete result is ignored, and markNotFound keeps mergeAndDelete from asking for
              // this file again in either case.
              File oldFile = getFileStreamPath(fileName);
              String oldFilePathString = oldFile.getAbsolutePath();
              if (oldFile.exists())
              {
                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
                {
                  @Override
                  public final void onDeleteComplete(boolean result)
                  {
                  }
                });

                deleter.execute(oldFilePathString);
              }
              markNotFound(AudioCacheService.this, fileName);
              if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) cacheMaps.remove(fileName);
              merged = true;
            }
          }
          if (merged)
          {
            // Stamping the request time makes the merged entries count as unsaved, so the next
            // saveIfChanged writes them to the current file.
            lastSaveRequestTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        }
        else if (fileName.equals(currentFileName))
        {
          // Called with the current name, switchToFile finds the registered map. If the loader
          // registered a different map than the live one, the entries recorded while loading are
          // merged into it; if they are the same object, nothing is merged.
          switchToFile(fileName, true);
          if (fileName.equals(pendingFileName)) pendingFileName = "";
          // Marks the loaded state as unsaved so the next saveIfChanged writes it back.
          lastSaveRequestTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
          loadingFileName = "";
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");

        if ((fileName != null) && fileName.equals(loadingFileName))
        {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");
        // A merge source that is missing is only marked, so it is not requested again. A missing
        // file for a plain load reports the message-less ERROR form. Loader ERROR replies for
        // merges are dropped without marking, so a later mergeAndDelete asks again.
        if (intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.MERGE_AND_DELETE", false))
          markNotFound(AudioCacheService.this, fileName);
        else if ((fileName != null) && fileName.equals(loadingFileName))
        {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");

        if (!intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.MERGE_AND_DELETE", false))
          if ((fileName != null) && fileName.equals(loadingFileName))
          {
            broadcastError();
            loadingFileName = "";
          }
      }
    }
  }

  /************************************************
   *                FileDownloaderReceiver
   ************************************************/

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(@SuppressWarnings("NullableProblems") Context context, Intent intent)
    {
      String action = intent.getAction();
      String downloadCacheFilename = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentCache = (downloadCacheFilename != null) && downloadCacheFilename.equals(currentFileName);

      if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0))
        {
          // A DOWNLOADING reply also marks the URI pending, so a later downloadAudio call for it
          // returns true without a second request.
          if (isCurrentCache || cacheMap.isInCache(uri))
          {
            String toPath = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH");
            cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
            addPendingDownload(uri);
            broadcastDownloading(uri, toPath);
          }
        }
      }
      if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if (isCurrentCache || cacheMap.isInCache(uri))
          {
            String toPath = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH");
            // Example: a download starts under cache A and the service then switches to B. The
            // reply names A, so isCurrentCache is false, but the URI is still pending here, so the
            // count is lowered all the same.
            boolean decrement = isCurrentCache;
            cacheMap.setCompleted(uri, true);
            cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false))
            {
              PendingIntent pendingIntent =
                  intent.getParcelableExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null)
              {
                try
                {
                  // A PendingIntent that was cancelled is skipped silently; the download still
                  // counts as finished.
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException ignore) {}
              }
            }
            if (!isCurrentCache && isPending(uri)) decrement = true;
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(uri, toPath);
            if (decrement)
            {
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if (!isCurrentCache)
          {
            // The download belongs to another cache file: let the updater record it there
            String toPath = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH");

            // When the live map does not hold the URI, the pending entry and the count are left
            // alone here; AudioCacheUpdaterReceiver lowers them when the updater replies SAVED,
            // CANCELLED or ERROR.
            if (downloadCacheFilename != null && !downloadCacheFilename.isEmpty()
                && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty())
            {
              Intent updaterIntent =
                  new Intent(
                      "com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
              // This copies the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among them,
              // before the cache name, key and path are set explicitly. AUTOPLAY is dropped when
              // the block above has already played the uri from the current map.
              if (intent != null) updaterIntent.putExtras(intent.getExtras());
              if (cacheMap.isInCache(uri)) updaterIntent.removeExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY");
              updaterIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
              updaterIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.KEY", uri);
              updaterIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PATH", toPath);
              // Started as a foreground service, the same way the saver is started.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if (isCurrentCache || cacheMap.isInCache(uri))
          {
            long bytesReceived = intent.getLongExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TOTAL_BYTES", 0);
            String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TO_PATH");
            if (fileName == null) fileName = "";
            else
            {
              // Keeps the file name after the last separator, for example "/data/cache/ab12.mp3"
              // becomes "ab12.mp3". A backslash is looked for only when there is no forward slash,
              // and a path with neither is shown whole.
              int slashIndex = fileName.lastIndexOf('/');

              if (slashIndex < 0)
                slashIndex = fileName.lastIndexOf('\\');
              if (slashIndex >= 0) fileName = fileName.substring(slashIndex + 1);
            }
            Notification notification =
                getNotificationBuilder()
                    .setContentText(fileName)
                    .setProgress((int) totalBytes, (int) bytesReceived, false)
                    .build();

            // The same id as startForeground replaces the foreground notification in place instead
            // of adding a new one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if (isCurrentCache || cacheMap.isInCache(uri))
          {
            cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
            if (isCurrentCache || isPending(uri))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(uri);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if (isCurrentCache || cacheMap.isInCache(uri))
          {
            cacheMap.setStatus(uri, CacheItem.Status.ERROR);
            String error = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE");
            // A non-empty message is forwarded; otherwise the message-less ERROR form is sent.
            if ((error != null) && (error.length() > 0)) broadcastError(error);
            else broadcastError();
            if (isCurrentCache || isPending(uri))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(uri);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /************************************************
   *                AudioCacheUpdaterReceiver
   ************************************************/

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(@SuppressWarnings("NullableProblems") Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.KEY");

        if ((uri != null) && (uri.length() > 0))
        {
          String toPath = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PATH");

          if (intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false))
          {
            PendingIntent pendingIntent =
                intent.getParcelableExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null)
            {
              try
              {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException ignore) {}
            }
          }
          // Both branches report DOWNLOADED; only a pending URI also lowers the count and may end
          // the foreground state.
          if (isPending(uri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(uri, toPath);
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else broadcastDownloaded(uri, toPath);
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.KEY");
        if ((uri != null) && (uri.length() > 0) && isPending(uri))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount <= 0)
          {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.KEY");
        if ((uri != null) && (uri.length() > 0) && isPending(uri))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount <= 0)
          {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /*
   * Service
   */

  @SuppressWarnings("NullableProblems")
  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder wrapping this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. Creating a channel with an id that already
    // exists does not add a second one. The id "audio_cache" matches the one
    // getNotificationBuilder uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      CharSequence channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel =
          new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer has normally set a map already. It is replaced only when it is missing
    // or is the shared EMPTY_MAP.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP))
      cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    // statusListener is declared after cacheMap, so it is still null when the cacheMap initializer
    // runs; it has to be attached here.
    cacheMap.statusListener = statusListener;
    // Each receiver is registered only once per instance. The saver and loader registrations also
    // reset their file names, so replies left over from earlier work no longer match.
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderFilter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
    }
    if (saverReceiver == null)
    {
      IntentFilter saverFilter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        savingFileName = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter loaderFilter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter updaterFilter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
      {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first so no worker reply changes state during teardown.
   * saveIfChanged must run before cacheMap is cleared, because startSaving registers the map the
   * saver needs. The listeners are then detached, so the map, which stays in the registry or in a
   * pending delete callback, no longer calls into this service.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null)
    {
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * START and SET_ITEM only make sure the service is running, and unknown actions are ignored.
   * With START_NOT_STICKY the system does not recreate the service after killing it, so
   * onStartCommand is not called with a null intent. The results of downloadAudio and deleteAudio
   * are not used here.
   */
  @Override
  public int onStartCommand(Intent intent, @SuppressWarnings("UnusedParameters") int flags, int startId)
  {
    String action = intent.getAction();

    if (action.equals("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.START"))
    {
    }
    else if (action.equals("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.SAVE_CACHE"))
    {
      String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");
      // An empty or missing name falls back to the current file. Example: SAVE_CACHE with
      // ONLY_IF_CHANGED and no name saves currentFileName only when hasUnsavedChanges is true.
      if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
        fileName = currentFileName;
      if (!intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
        saveCacheFor(fileName);
    }
    else if (action.equals("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.LOAD_CACHE"))
    {
      String fileName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");
      if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
        fileName = currentFileName;

      loadFile(fileName);
    }
    else if (action.equals("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.SET_ITEM"))
    {
    }
    else if (action.equals("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD"))
    {
      downloadAudio(intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI"), intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DELETE"))
    {
      deleteAudio(intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * Creates the set on first use. Adding a URI that is already pending changes nothing.
   */
  private void addPendingDownload(String uri)
  {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }

  private void broadcastSaved(String fileName)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.SAVED");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(bcastIntent);
  }

  /**
   * The builder is built once and reused. Settings from earlier calls stay on it, so downloadAudio
   * resets only the text, and the progress values from the last PROGRESS reply remain until the
   * next one.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    return notificationBuilder;
  }

  /**
   * Both values are millisecond timestamps. statusListener and the loader receiver move the
   * request time forward, and a SAVED reply moves the save time to when that save started, so a
   * change made while it ran is saved again. A change in the same millisecond as the save starting
   * counts as saved.
   */
  private boolean hasUnsavedChanges()
  {
    return lastSaveRequestTime > lastSavedTime;
  }

  /**
   * The live map is saved under whatever name is given, so a SAVE_CACHE naming another file writes
   * the live entries to that file.
   */
  private void saveCacheFor(String fileName)
  {
    startSaving(fileName, cacheMap);
  }

  /*
   * MapListener
   */

  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
  {
    @Override
    public final void onDeleteResult(String uri, String fileName, boolean deleted)
    {
      if (deleted) broadcastDeleted(uri, fileName);
      else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fileName));
    }
  };
  /**
   * Field initializers run in textual order, so mapListener already exists when this map is
   * created.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

  /*
   * StatusListener
   */

  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.Status status)
    {
      lastSaveRequestTime = System.currentTimeMillis();
      Intent intent = new Intent();

      intent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.STATUS", status.name());
      intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE", uri);
      localBroadcastManager.sendBroadcast(intent);
      if (listener != null) listener.onStatusChanged(uri, status);
    }
  };


}
