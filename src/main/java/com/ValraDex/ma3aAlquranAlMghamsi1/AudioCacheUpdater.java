/*
 * Handles only the SET_DOWNLOADED action: it marks KEY as completed at PATH with status
 * DOWNLOADED, writes the map back to the file, and broadcasts SAVED, ERROR or CANCELLED. The reply
 * carries back the file name, key, path and both autoplay extras, so a receiver can act on the
 * finished download.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 *  The AudioCacheUpdater service records a finished download in a cache file other than the one
 *  AudioCacheService has open. It is started in the foreground.
 */

public class AudioCacheUpdater extends IntentService
{
  private static final String EXTRA = "com.ValraDex.ma3aAlquranAlMghamsi1.extra.";
  /**
   * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  /**
   * The map is the one registered under the file name, else the file's own, else a new one when
   * there is no file yet.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if ((intent == null) || !"com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    String reply = "ERROR";

    // Checked only once, before any work, so a destroy during the write still saves.
    if (cancelled) reply = "CANCELLED";
    else
    {
      try
      {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        if (map == null)
        {
          try
          {
            map = AudioCacheLoader.readCache(this, fileName);
          }
          catch (FileNotFoundException e)
          {
            // Only a missing file starts an empty map; other read errors, including an unknown
            // status name, reply ERROR.
            map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
          }
        }
        map.setCompleted(key, true);
        map.setFilePath(key, path);
        // Set last, so a StatusListener on a registered map sees the completed flag and path
        // already in place.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeCache(this, fileName, map);
        reply = "SAVED";
      }
      catch (IOException | IllegalArgumentException ignore) {}
    }
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheUpdater.broadcast." + reply);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", fileName);
    bcastIntent.putExtra(EXTRA + "KEY", key);
    bcastIntent.putExtra(EXTRA + "PATH", path);
    bcastIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    // An absent extra is passed on as null.
    bcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
  }

  @Override
  public void onDestroy()
  {
    cancelled = true;
    super.onDestroy();
  }
}
