package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  The FileDownloader service downloads FROM_URI to TO_PATH, one request at a time, and reports
 *  through local broadcasts. Every reply carries FROM_URI and TO_PATH and echoes the request's
 *  AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */

public class FileDownloader extends IntentService
{
  private static final String ACTION_CANCEL = "com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.action.CANCEL";
  private static final String EXTRA = "com.ValraDex.ma3aAlquranAlMghamsi1.extra.";
  /**
   * The time of the last cancel per uri. It stops the requests for that uri made before it.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  private boolean isCancelled(String uri, long requestTime)
  {
    Long cancelTime = cancelTimes.get(uri);

    return (cancelTime != null) && (requestTime <= cancelTime);
  }

  private Intent newReply(Intent request, String name)
  {
    Intent bcastIntent = new Intent();

    bcastIntent.setAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast." + name);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
    bcastIntent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
    bcastIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    bcastIntent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    bcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    return bcastIntent;
  }

  private void sendProgress(Intent request, long progressBytes, long totalBytes)
  {
    Intent bcastIntent = newReply(request, "PROGRESS");

    bcastIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
    bcastIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
    LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
  }

  /**
   * The data goes to TO_PATH plus ".tmp" and is renamed to TO_PATH once complete, so TO_PATH
   * only ever holds a whole file. Without OVERWRITE an existing file counts as downloaded.
   * Progress is reported about every hundredth of the length, or every 64 KB when it is unknown.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    File tempFile = new File(file.getPath() + ".tmp");
    long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    Intent reply;

    if (isCancelled(fromUri, requestTime)) reply = newReply(intent, "CANCELLED");
    else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) reply = newReply(intent, "DOWNLOADED");
    else
    {
      HttpURLConnection connection = null;

      try
      {
        connection = (HttpURLConnection) new URL(fromUri).openConnection();
        String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
        String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType))
          throw new IOException("Unacceptable content type " + mimeType);

        long totalBytes = Math.max(connection.getContentLengthLong(), 0);
        long step = (totalBytes > 0) ? Math.max(totalBytes / 100, 1) : 65536;
        long receivedBytes = 0;
        long reportedBytes = 0;
        LocalBroadcastManager.getInstance(this).sendBroadcast(newReply(intent, "DOWNLOADING"));
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
        {
          byte[] buffer = new byte[8192];
          int count;

          while (((count = in.read(buffer)) != -1) && !isCancelled(fromUri, requestTime))
          {
            out.write(buffer, 0, count);
            receivedBytes += count;
            if (receivedBytes - reportedBytes >= step)
            {
              reportedBytes = receivedBytes;
              sendProgress(intent, receivedBytes, totalBytes);
            }
          }
        }
        if (isCancelled(fromUri, requestTime))
        {
          tempFile.delete();
          reply = newReply(intent, "CANCELLED");
        }
        else if (tempFile.renameTo(file)) reply = newReply(intent, "DOWNLOADED");
        else throw new IOException("Unable to write " + file.getPath());
      }
      catch (IOException e)
      {
        tempFile.delete();
        reply = newReply(intent, "ERROR");
        reply.putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
      }
      finally
      {
        if (connection != null) connection.disconnect();
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  /**
   * A cancel is acted on here, on arrival, since the request it stops may be running or queued
   * ahead of it. It is then queued like any request and ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
