/*
 * Robolectric tests of the audio cache services against a local HttpServer. The services are built
 * directly, not started by the system. pump() takes each service start from the shadow application
 * and hands it to the matching instance by class name, keeping any other intent in started.
 * await() polls a condition and pumps between polls. The static cache-map registry is cleared
 * before and after each test, so no map carries over between tests.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache service with its loader, saver, updater and downloader, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  /**
   * Prefix of the action and extra names checked below.
   */
  static final String P = "com.ValraDex.ma3aAlquranAlMghamsi1.";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Starts of services the test doesn't run itself, such as the AudioService PLAY intent sent
   * after an autoplay download.
   */
  final List<Intent> started = new ArrayList<>();
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Not final: savedCacheIsReadBackByANewService replaces it with a fresh service to check that
   * the saved file is reloaded.
   */
  AudioCacheService cache = build(AudioCacheService.class);
  final FileDownloader downloader = build(FileDownloader.class);
  final AudioCacheLoader loader = build(AudioCacheLoader.class);
  final AudioCacheSaver saver = build(AudioCacheSaver.class);
  final AudioCacheUpdater updater = build(AudioCacheUpdater.class);
  HttpServer server;
  /** While set, the episode files stop after their first 16 KB until it opens. */
  volatile CountDownLatch gate;

  @Before
  public void setUp() throws Exception
  {
    // Marks external storage mounted, the state StorageChecker.hasStorage tests for.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The registry is static: maps other tests left under these names would be reused.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    AudioCacheService.registerCacheMap("Podcast14136_cache.dat", null);
    // Port 0 binds a free port, and uri() reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Paths containing ep1 get 65536 bytes and the rest get 98304. Each byte is the path length,
      // e.g. 8 for "/ep1.mp3".
      byte[] body = new byte[path.contains("ep1") ? 65536 : 98304];
      java.util.Arrays.fill(body, (byte) path.length());
      exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
      // Paths containing "error" answer 500 with no body (length -1), while the others send the
      // full length.
      exchange.sendResponseHeaders(path.contains("error") ? 500 : 200, path.contains("error") ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        // The first 16384 bytes are sent and flushed, and the rest wait on gate, if one is set,
        // for up to 20 seconds.
        out.write(body, 0, 16384);
        out.flush();
        CountDownLatch g = gate;
        if (g != null) g.await(20, TimeUnit.SECONDS);
        out.write(body, 16384, body.length - 16384);
      }
      catch (Exception ignore) {}
    });
    server.start();
    IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    }, filter);
  }

  @After
  public void tearDown()
  {
    // Releases any handler still waiting on the gate before the server stops.
    if (gate != null) gate.countDown();
    server.stop(0);
    for (Service service : new Service[] {downloader, loader, saver, updater}) service.onDestroy();
    for (String name : new String[] {"audio_cache.dat", "Podcast14136_cache.dat", "Podcast28945_cache.dat"})
      AudioCacheService.registerCacheMap(name, null);
  }

  String uri(String name)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /** Plays the system's part: each started service gets its intent, and the main looper runs. */
  void pump()
  {
    shadowOf(Looper.getMainLooper()).idle();
    // Idles the main looper after each dispatch, so any services that handling started are picked
    // up on the next pass. The loop ends when no start is queued.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
    {
      String name = intent.getComponent().getShortClassName();
      if (name.endsWith("FileDownloader")) downloader.onStartCommand(intent, 0, 1);
      else if (name.endsWith("AudioCacheService")) cache.onStartCommand(intent, 0, 1);
      else if (name.endsWith("AudioCacheLoader")) loader.onHandleIntent(intent);
      else if (name.endsWith("AudioCacheSaver")) saver.onHandleIntent(intent);
      else if (name.endsWith("AudioCacheUpdater")) updater.onHandleIntent(intent);
      else started.add(intent);
    }
  }

  static <T extends Service> T build(Class<T> cls)
  {
    // create() runs the service's onCreate.
    return Robolectric.buildService(cls).create().get();
  }

  void await(BooleanSupplier condition) throws InterruptedException
  {
    // Up to 1000 polls 10 ms apart, about ten seconds in all; if the condition is still false, the
    // assertion after the loop fails the test.
    for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(10);
      pump();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void savedCacheIsReadBackByANewService() throws Exception
  {
    String ep1 = uri("ep1.mp3"), ep2 = uri("ep2.mp3");
    cache.switchCache("audio_cache.dat");
    PendingIntent play = PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    assertTrue(cache.downloadAudio(ep1, false, true, play));
    // ep2 is never downloaded, so the save has to keep an entry that only holds progress and
    // status.
    cache.setProgressAndStatus(ep2, 1234, CacheItem.Status.PAUSED);
    await(() -> cache.isAvailable(ep1));
    assertEquals(P + "audio.action.PLAY", started.get(0).getAction());
    // Matches the ep1 body size, so the bytes sent after the 16 KB split were written too.
    assertEquals(65536, new File(cache.getFilePath(ep1)).length());
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(ep1));

    app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
    pump();
    assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    cache.onDestroy();
    pump();
    // Clears the registry, so the new service has to read the saved file instead of reusing the
    // map in memory.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    cache = build(AudioCacheService.class);
    cache.switchCache("audio_cache.dat");
    pump();
    assertTrue(cache.isAvailable(ep1));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(ep1));
    assertEquals(CacheItem.Status.PAUSED, cache.getStatus(ep2));
    assertEquals(1234, cache.getProgress(ep2));
    // A file already cached is not downloaded again, so no download notification stays up.
    assertTrue(cache.downloadAudio(ep1, false, false, null));
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void deleteEndingAfterTheServiceStopsIsStillRecorded() throws Exception
  {
    String ep1 = uri("ep1.mp3");
    cache.switchCache("audio_cache.dat");
    cache.downloadAudio(ep1, false, false, null);
    await(() -> cache.isAvailable(ep1));
    // Taken before the service is destroyed, so the delete's result can be checked on the map
    // afterwards.
    AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
    assertTrue(cache.deleteAudio(ep1));
    cache.onDestroy();
    // The deletion finishes after onDestroy and still leaves the entry READY and unavailable.
    await(() -> map.getStatus(ep1) == CacheItem.Status.READY);
    assertFalse(map.isAvailable(ep1));
  }

  @Test
  public void oldPodcastCacheIsMergedAndDeleted() throws Exception
  {
    AudioCacheMap current = new AudioCacheMap(8, null), old = new AudioCacheMap(8, null);
    // "a" is in both files, and the current values (1, PAUSED) are expected to win over the old
    // ones (2, STOPPED). "b" exists only in the old file and is expected to carry over with
    // progress 3.
    current.setProgressAndStatus("a", 1, CacheItem.Status.PAUSED);
    old.setProgressAndStatus("a", 2, CacheItem.Status.STOPPED);
    old.setProgressAndStatus("b", 3, CacheItem.Status.PAUSED);
    AudioCacheSaver.writeCache(app, "audio_cache.dat", current);
    AudioCacheSaver.writeCache(app, "Podcast14136_cache.dat", old);

    cache.switchCache("audio_cache.dat");
    cache.mergeAndDelete("Podcast14136_cache.dat");
    await(() -> !app.getFileStreamPath("Podcast14136_cache.dat").exists());
    assertEquals(1, cache.getProgress("a"));
    assertEquals(CacheItem.Status.PAUSED, cache.getStatus("a"));
    assertEquals(3, cache.getProgress("b"));
    // Besides deleting the old file, the merge also drops its registry entry.
    assertNull(AudioCacheService.getCacheMap("Podcast14136_cache.dat"));
  }

  @Test
  public void downloadTaggedWithAnotherCacheIsRecordedThere() throws Exception
  {
    String ep2 = uri("ep2.mp3");
    PendingIntent play = PendingIntent.getService(app, 2, new Intent(P + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    cache.switchCache("Podcast14136_cache.dat");
    pump();
    cache.downloadAudio(ep2, false, true, play);
    // Switches away while ep2 is still downloading; the result is expected in the file of the
    // cache that was current when the download began.
    cache.switchCache("audio_cache.dat");
    await(() -> !started.isEmpty());
    assertEquals(P + "audio.action.PLAY", started.get(0).getAction());
    assertFalse(cache.isInCache(ep2));
    AudioCacheMap saved = AudioCacheLoader.readCache(app, "Podcast14136_cache.dat");
    assertTrue(saved.isAvailable(ep2));
    assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(ep2));
  }

  @Test
  public void pastCapacityOldestEntryAndItsFileAreDropped() throws Exception
  {
    // Gives entry 0 a real, empty file, so its removal on eviction can be seen.
    cache.setStatus("http://x/0.mp3", CacheItem.Status.READY);
    File file = new File(cache.getFilePath("http://x/0.mp3"));
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) cache.setStatus("http://x/" + i + ".mp3", CacheItem.Status.READY);
    pump();
    assertTrue(file.exists());
    assertTrue(broadcasts.isEmpty());
    // One entry past capacity evicts the oldest, entry 0. Its file is deleted, entry 1 stays, and
    // a DELETED broadcast names 0's uri.
    cache.setStatus("http://x/new.mp3", CacheItem.Status.READY);
    pump();
    assertFalse(file.exists());
    assertFalse(cache.isInCache("http://x/0.mp3"));
    assertTrue(cache.isInCache("http://x/1.mp3"));
    assertEquals("http://x/0.mp3", broadcasts.get(0).getStringExtra(P + "extra.FROM_URI"));
  }
}
