/*
 * Checks on both Episode screens that a download started from the screen ends with the episode
 * playing from its cached file. AudioCacheTest is used as the harness: its setUp and tearDown wrap
 * each test, and it supplies the app, the cache service, episode URIs, the list of started
 * intents, pump and await. open wires the screen's service bindings to that cache service and to a
 * real AudioService before building the activity on track 1. Because of this wiring, button clicks
 * and menu picks reach services the test can inspect.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Download and play on each Episode screen, with the cache and audio services bound: the episode plays from its cached file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadAndPlayTest
{
  /**
   * Used only as a helper object; its lifecycle methods are called from this class's own setUp and
   * tearDown.
   */
  final AudioCacheTest h = new AudioCacheTest();
  final Class<? extends Activity> episode;
  AudioService audio;
  /**
   * The URI of ep2.mp3, the track the screen opens on; set by open.
   */
  String uri;

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> episodes()
  {
    return Arrays.asList(new Object[][] {{Podcast14136_Episode.class}, {Podcast28945_Episode.class}});
  }

  public DownloadAndPlayTest(Class<? extends Activity> episode)
  {
    this.episode = episode;
  }

  @Before public void setUp() throws Exception { h.setUp(); }

  @After public void tearDown() { h.tearDown(); }

  Activity open()
  {
    Playlist playlist = new Playlist("podcast", "Podcast");
    for (String name : new String[] {"ep1.mp3", "ep2.mp3"})
    {
      AudioItem item = new AudioItem();
      item.title = name;
      item.uri = h.uri(name);
      playlist.add(item);
    }
    uri = h.uri("ep2.mp3");
    // The player gets a 60000 ms length for the path the cache stores ep2 at, so it can prepare
    // the downloaded file.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Each screen reads its playlist from its own manager, so the same list is put into both.
    Podcast14136_PlaylistManager.setCurrentPlaylist(playlist);
    Podcast28945_PlaylistManager.setLoadedPlaylist(playlist);
    // Clears the static playlist an earlier test may have left before the service is built.
    AudioService.setPlaylist(null);
    audio = AudioCacheTest.build(AudioService.class);
    Intent cacheIntent = new Intent(AudioCacheTest.P + "AudioCache.action.START", null, h.app, AudioCacheService.class);
    // Binding with the cache intent returns the harness's cache service binder, and binding to
    // AudioService returns this test's service.
    shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), h.cache.onBind(null));
    shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app, AudioService.class), audio.onBind(null));
    Activity activity = Robolectric.buildActivity(episode, new Intent(h.app, episode).putExtra("TRACK_INDEX", 1)).setup().get();
    h.pump();
    return activity;
  }

  @Test
  public void contextDownloadAndPlaySendsItsIntentWhenDone() throws Exception
  {
    Activity activity = open();
    ContextMenu menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
    // Context entry 11 downloads the episode and then asks for it to be played.
    activity.onContextItemSelected(menu.findItem(11));
    // The second started intent is the play request sent once the download finishes.
    h.await(() -> h.started.size() > 1);
    assertTrue(h.cache.isAvailable(uri));
    Intent play = h.started.get(1);
    assertEquals(AudioCacheTest.P + "audio.action.PLAY", play.getAction());
    // The recorded intent is passed to the service by hand so that it acts on the request.
    audio.onStartCommand(play, 0, 1);
    h.pump();
    assertTrue(audio.isPlaying());
    assertTrue(audio.isPlayingFromCache());
    assertEquals(1, audio.trackIndex);
  }

  @Test
  public void playInDownloadModePlaysOnceDownloaded() throws Exception
  {
    // With DOWNLOAD as the default play mode, the play button fetches the file before playing.
    PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Activity activity = open();
    activity.findViewById(R.id.play).performClick();
    h.await(() -> audio.isPlaying());
    assertTrue(audio.isPlayingFromCache());
    assertEquals(uri, audio.getCurrentItem().uri);
    // Only one started intent is recorded on this path, against two for the context entry.
    assertEquals(1, h.started.size());
  }

  @Test
  public void fileThatCannotBeDeletedShowsTheError() throws Exception
  {
    Activity activity = open();
    File file = new File(h.cache.getFilePath(uri));
    // A child directory turns the cache path into a non-empty directory, so deleting it fails.
    assertTrue(new File(file, "child").mkdirs());
    // Marks the download complete so that the delete entry acts on this path.
    h.cache.setCompleted(uri, true);
    // Entry 19 is the context delete entry, the one paired with R.id.delete in
    // EpisodeDownloadTest.
    activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(19));
    h.await(() -> ((TextView) activity.findViewById(R.id.status_text)).getText().toString().startsWith("Error: Unable to delete"));
    assertTrue(file.exists());
  }
}
