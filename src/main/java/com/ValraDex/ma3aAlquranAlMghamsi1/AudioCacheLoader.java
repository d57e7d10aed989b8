package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 *  The AudioCacheLoader service reads a cache file from the app's files and registers its map with
 *  AudioCacheService under the file name. The reply says how it went.
 */

public class AudioCacheLoader extends IntentService
{
  private static final String EXTRA = "com.ValraDex.ma3aAlquranAlMghamsi1.extra.";
  private volatile boolean cancelled;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  /**
   * Throws FileNotFoundException when there is no such file.
   */
  static AudioCacheMap readCache(Context context, String fileName) throws IOException
  {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
    {
      map.read(in);
    }
    return map;
  }

  /**
   * A load still running when the service is destroyed registers nothing and replies CANCELLED.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return;
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    String reply;

    try
    {
      AudioCacheMap map = readCache(this, fileName);

      if (cancelled) reply = "CANCELLED";
      else
      {
        AudioCacheService.registerCacheMap(fileName, map);
        reply = "LOADED";
      }
    }
    catch (FileNotFoundException e)
    {
      reply = "FILE_NOT_FOUND";
    }
    catch (IOException | IllegalArgumentException e)
    {
      reply = "ERROR";
    }
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCacheLoader.broadcast." + reply);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA + "FILENAME", fileName);
    bcastIntent.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
  }

  @Override
  public void onDestroy()
  {
    cancelled = true;
    super.onDestroy();
  }
}
