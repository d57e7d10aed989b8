package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.os.AsyncTask;

import java.io.File;

/*
 *  The AsyncFileDeleter deletes files on a background thread and reports on the main thread
 *  whether every one of them is gone.
 */

public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleteComplete(boolean result);
  }

  private final DeleteCallback callback;

  public AsyncFileDeleter(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean result = true;

    for (String path : paths)
    {
      File file = new File(path);
      if (!file.delete() && file.exists()) result = false;
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    if (callback != null) callback.onDeleteComplete(result);
  }
}
