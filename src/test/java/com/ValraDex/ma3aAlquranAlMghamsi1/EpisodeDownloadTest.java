/*
 * Runs the download lifecycle on both Episode screens: download with progress, playing the local
 * copy, delete, cancel, and server or content-type errors. Each parameter row gives the screen,
 * whether it is driven through the options menu or the long-press menu, and the track it opens on.
 * start builds a four-item playlist, binds the harness's cache service and builds the activity;
 * open adds a pump so the started services run. entry and choose find and select an action in
 * either kind of menu. watch records what the screen shows each time a downloader broadcast
 * arrives.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Download, cancel, play and delete on each Episode screen: 14136 through its options menu, 28945 through its context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeDownloadTest
{
  static final String P = AudioCacheTest.P;
  final AudioCacheTest h = new AudioCacheTest();
  final Class<? extends Activity> episode;
  /**
   * True drives the options menu, false the long-press menu; entry and choose are given the id for
   * each and use the one this flag picks.
   */
  final boolean viaMenu;
  /**
   * ep1 on track 0, ep2 on track 1; the expected progress maximum in the first test differs by
   * track.
   */
  final int track;

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> episodes()
  {
    return Arrays.asList(new Object[][] {{Podcast14136_Episode.class, true, 0}, {Podcast28945_Episode.class, false, 1}});
  }

  public EpisodeDownloadTest(Class<? extends Activity> episode, boolean viaMenu, int track)
  {
    this.episode = episode;
    this.viaMenu = viaMenu;
    this.track = track;
  }

  @Before public void setUp() throws Exception { h.setUp(); }

  @After public void tearDown() { h.tearDown(); }

  Activity open(int index)
  {
    Activity activity = start(index);
    h.pump();
    return activity;
  }

  /** Opens the screen; the services it started have not run yet. */
  Activity start(int index)
  {
    Playlist playlist = new Playlist("podcast", "Podcast");
    // Items 2 and 3, error.mp3 and page.mp3, are the ones serverErrorAndRefusedTypeEndInError
    // opens.
    for (String name : new String[] {"ep1.mp3", "ep2.mp3", "error.mp3", "page.mp3"})
    {
      AudioItem item = new AudioItem();
      item.title = name;
      item.uri = h.uri(name);
      playlist.add(item);
    }
    Podcast14136_PlaylistManager.setCurrentPlaylist(playlist);
    Podcast28945_PlaylistManager.setLoadedPlaylist(playlist);
    Intent cacheIntent = new Intent(P + "AudioCache.action.START", null, h.app, AudioCacheService.class);
    shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), h.cache.onBind(null));
    // The audio binding gets a ServiceBinder built with null rather than an AudioService instance.
    shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app, AudioService.class), new ServiceBinder<AudioService>(null));
    return Robolectric.buildActivity(episode, new Intent(h.app, episode).putExtra("TRACK_INDEX", index)).setup().get();
  }

  static String text(Activity activity)
  {
    return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
  }

  /** The status text, and the progress bar when shown, as each PROGRESS or ERROR reply reaches the screen. */
  List<String> watch(Activity activity)
  {
    List<String> seen = new ArrayList<>();
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    filter.addAction(P + "FileDownloader.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent)
      {
        ProgressBar bar = activity.findViewById(R.id.download_progress);
        // Records a line such as the status text followed by "progress/max" while the bar is
        // visible, else the status text alone, e.g. "Error: 500 Internal Server Error".
        seen.add(text(activity) + (bar.getVisibility() == View.VISIBLE ? " " + bar.getProgress() + "/" + bar.getMax() : ""));
      }
    }, filter);
    return seen;
  }

  /** The options item if shown, or the long-press menu's entry if offered; else null. */
  static MenuItem entry(Activity activity, boolean options, int menuId, int contextId)
  {
    if (options)
    {
      Menu menu = new RoboMenu(activity);
      activity.onCreateOptionsMenu(menu);
      activity.onPrepareOptionsMenu(menu);
      // A hidden options item counts as absent, so callers test for visibility by checking for
      // null.
      return menu.findItem(menuId).isVisible() ? menu.findItem(menuId) : null;
    }
    ContextMenu menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
    // findItem gives null when the screen did not add that entry for the current state.
    return menu.findItem(contextId);
  }

  void choose(Activity activity, int menuId, int contextId)
  {
    MenuItem item = entry(activity, viaMenu, menuId, contextId);
    // Fails here when the chosen action is not offered in the screen's current state.
    assertNotNull(item);
    if (viaMenu) activity.onOptionsItemSelected(item);
    else activity.onContextItemSelected(item);
    // Lets the started services and their broadcasts run before the test reads the screen.
    h.pump();
  }

  @Test
  public void downloadShowsProgressAndPlaysTheLocalCopyUntilDeleted() throws Exception
  {
    Activity activity = open(track);
    List<String> seen = watch(activity);
    String uri = h.uri(track == 0 ? "ep1.mp3" : "ep2.mp3");
    File file = new File(h.cache.getFilePath(uri));
    // Before any download, delete is not offered.
    assertNull(entry(activity, viaMenu, R.id.delete, 19));
    choose(activity, R.id.download, 12);
    h.await(() -> h.cache.isAvailable(uri));
    // The first reply shows the bar; its maximum is expected to be 64 on track 0 and 96 on track
    // 1.
    assertTrue(seen.get(0), seen.get(0).matches("Downloading [\\d.]+ k?B of [\\d.]+ kB \\d+/" + (track == 0 ? 64 : 96)));
    assertEquals(CacheItem.Status.DOWNLOADED, h.cache.getStatus(uri));
    // The file lies directly in the cache directory that AudioCacheMap.EMPTY_MAP reports.
    assertEquals(file.getParent(), AudioCacheMap.EMPTY_MAP.getCacheDirectory());
    assertTrue(file.exists());
    assertEquals("Downloaded", text(activity));
    assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
    assertNull(entry(activity, viaMenu, R.id.download, 12));
    // Delete is checked in both menus, whatever mode this row uses.
    assertNotNull(entry(activity, true, R.id.delete, 19));
    assertNotNull(entry(activity, false, R.id.delete, 19));

    activity.findViewById(R.id.play).performClick();
    h.pump();
    // The last started intent is the play request from the button.
    Intent play = h.started.get(h.started.size() - 1);
    assertEquals(P + "audio.action.PLAY", play.getAction());
    assertEquals(track, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    // The map registered under "audio_cache.dat" reports the same file the cache service wrote.
    assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isAvailable(uri));
    assertEquals(file.getPath(), AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(uri));

    choose(activity, R.id.delete, 19);
    h.await(() -> "Deleted".equals(text(activity)));
    assertFalse(file.exists());
    assertFalse(h.cache.isAvailable(uri));
    assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void menuFollowsACacheThatLoadsWhileTheScreenIsOpen() throws Exception
  {
    String uri = h.uri(track == 0 ? "ep1.mp3" : "ep2.mp3");
    // A cache saved before the screen opens, with its file created below, so it should load as
    // downloaded.
    AudioCacheMap saved = new AudioCacheMap(8, null);
    saved.setStatus(uri, CacheItem.Status.DOWNLOADED);
    saved.setCompleted(uri, true);
    AudioCacheSaver.writeCache(h.app, "audio_cache.dat", saved);
    File file = new File(saved.getFilePath(uri));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    // start rather than open: the saved cache has not loaded yet, so the toolbar still offers
    // download.
    Activity activity = start(track);
    Menu menu = ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertTrue(menu.findItem(R.id.download).isVisible());
    // Once the services run and the saved cache loads, the menu switches from download to delete.
    h.pump();
    assertFalse(menu.findItem(R.id.download).isVisible());
    assertTrue(menu.findItem(R.id.delete).isVisible());
  }

  @Test
  public void cancelStopsTheDownload() throws Exception
  {
    Activity activity = open(track);
    String uri = h.uri(track == 0 ? "ep1.mp3" : "ep2.mp3");
    // The gate is set before the download and released only after cancel, so cancel is chosen
    // while the status is still DOWNLOADING.
    h.gate = new CountDownLatch(1);
    choose(activity, R.id.download, 12);
    h.await(() -> h.cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
    choose(activity, R.id.cancel_download, 13);
    h.gate.countDown();
    h.await(() -> h.cache.getStatus(uri) == CacheItem.Status.CANCELLED);
    assertEquals("Cancelled", text(activity));
    assertFalse(new File(h.cache.getFilePath(uri)).exists());
    // Neither the final file nor its ".tmp" partial copy may remain after a cancel.
    assertFalse(new File(h.cache.getFilePath(uri) + ".tmp").exists());
  }

  @Test
  public void serverErrorAndRefusedTypeEndInError() throws Exception
  {
    String[] messages = {"Error: 500 Internal Server Error", "Error: Unacceptable content type text/html"};
    // For i 0 the test opens track 2 (error.mp3) and expects the 500 message; for i 1 it opens
    // track 3 (page.mp3) and expects the content-type refusal.
    for (int i = 0; i < 2; i++)
    {
      Activity activity = open(2 + i);
      List<String> seen = watch(activity);
      choose(activity, R.id.download, 12);
      // Waits for the first downloader reply, which is expected to be the error itself.
      h.await(() -> !seen.isEmpty());
      assertEquals(messages[i], seen.get(0));
      assertEquals(CacheItem.Status.ERROR, h.cache.getStatus(h.uri(i == 0 ? "error.mp3" : "page.mp3")));
      assertFalse(new File(h.cache.getFilePath(h.uri(i == 0 ? "error.mp3" : "page.mp3"))).exists());
    }
  }
}
