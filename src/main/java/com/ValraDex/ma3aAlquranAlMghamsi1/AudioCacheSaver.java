package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 *  The AudioCacheSaver service writes the map registered with AudioCacheService under a file name
 *  to that file in the app's files. It is started in the foreground.
 */

public class AudioCacheSaver extends IntentService
{
  private static final String EXTRA = "com.ValraDex.ma3aAlquranAlMghamsi1.extra.";
  private volatile boolean cancelled;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * The map is written to a temporary file that then replaces the cache file, so a failed write
   * leaves the earlier file whole.
   */
  static void writeCache(Context context, String fileName, AudioCacheMap map) throws IOException
  {
    File file = context.getFileStreamPath(fileName);
    File tempFile = new File(file.getPath() + ".tmp");

    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile))))
    {
      map.write(out);
    }
    if (!tempFile.renameTo(file)) throw new IOException("Unable to write " + fileName);
  }

  /**
   * The channel is the one AudioCacheService creates.
   */
  static Notification buildNotification(Context context)
  {
    return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setShowWhen(false)
        .build();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return;
    startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String reply = "ERROR";

    if (cancelled) reply = "CANCELLED";
    else if (map != null)
    {
      try
      {
        writeCache(this, fileName, map);
        reply = "SAVED";
      }
      catch (IOException | IllegalArgumentException ignore) {}
    }
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheSaver.broadcast." + reply);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA + "FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
  }

  @Override
  public void onDestroy()
  {
    cancelled = true;
    super.onDestroy();
  }
}
