/*
 * Drives playback from each Episode screen as a user would, with a real AudioService and
 * AudioCacheService bound and a FakeCacheMap registered as the cache map. setUp installs a
 * two-episode playlist, wires the bindings and opens the screen on track 0. Intents the screen
 * starts are only recorded, so click, menu and contextItem perform the user action and then call
 * deliver. deliver passes each intent meant for AudioService to onStartCommand and idles the
 * looper so the resulting broadcasts update the screen. The tests then compare service state with
 * the buttons, status text, seek bar and times on screen.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback as a user drives it on each Episode screen, with the screen's services bound.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodePlaybackTest
{
	/**
	 * Also imported by AudioServiceTest as its two episode URIs.
	 */
	static final String EP1 = "https://example.invalid/ep1.mp3", EP2 = "https://example.invalid/ep2.mp3";

	/**
	 * The cache map the cache service switches to, keeping statuses and the files it "holds".
	 */
	static class FakeCacheMap extends AudioCacheMap
	{
		/**
		 * Holds statuses set through setStatus; a URI never set reads as NONE.
		 */
		final Map<String, CacheItem.Status> status = new HashMap<>();
		/**
		 * Maps a URI to a local path; a URI is available exactly when it is a key here.
		 */
		final Map<String, String> files = new HashMap<>();

		FakeCacheMap() { super(8, null); }
		@Override public CacheItem.Status getStatus(String uri) { return status.getOrDefault(uri, CacheItem.Status.NONE); }
		@Override public void setStatus(String uri, CacheItem.Status s) { status.put(uri, s); }
		@Override public boolean isAvailable(String uri) { return files.containsKey(uri); }
		@Override public String getFilePath(String uri) { return files.get(uri); }
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[] {Podcast14136_Episode.class}, new Object[] {Podcast28945_Episode.class});
	}

	private final Class<? extends Activity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private final FakeCacheMap cacheMap = new FakeCacheMap();
	private AudioService audio;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public EpisodePlaybackTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	/**
	 * Also registers each URI's length with the shadow player as 90000 - 30000*i ms, so item 0
	 * lasts 90000 ms (1:30) and item 1 lasts 60000 ms (1:00).
	 */
	static Playlist playlist(String id, String... uris)
	{
		Playlist playlist = new Playlist(id, "Podcast");
		for (int i = 0; i < uris.length; i++)
		{
			AudioItem item = new AudioItem();
			item.uri = uris[i];
			item.title = "Episode " + (i + 1);
			playlist.add(item);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(90000 - 30000 * i, 0));
		}
		return playlist;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp()
	{
		Playlist playlist = playlist(screen.getSimpleName(), EP1, EP2);
		Podcast14136_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast28945_PlaylistManager.setLoadedPlaylist(playlist);
		// Clears the static playlist left by an earlier test.
		AudioService.setPlaylist(null);
		// Registered before either service is created, under the name they look up.
		AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
		audio = Robolectric.buildService(AudioService.class).create().get();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The bindings return these services' binders, so the screen controls the same instances
		// the test asserts on.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
			"com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.START", null, app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TRACK_INDEX", 0)).setup();
		activity = controller.get();
		idle();
	}

	/**
	 * Hands the intents the screen started to the audio service, as the system would.
	 */
	private void deliver()
	{
		Intent intent;
		// Drains every recorded start and drops those meant for other services, such as the cache
		// service.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
		// Idles afterwards so broadcasts from the service reach the screen.
		idle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		deliver();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		deliver();
	}

	private void contextItem(int id)
	{
		activity.onContextItemSelected(new RoboMenuItem(id));
		deliver();
	}

	private List<Integer> contextMenu()
	{
		final RoboMenu menu = new RoboMenu(activity);
		// Methods declared by ContextMenu, such as the header setters, return the proxy so chained
		// calls still work; every Menu method goes to the RoboMenu, which collects the items.
		ContextMenu contextMenu = (ContextMenu)Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
			new Class<?>[] {ContextMenu.class},
			(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
		activity.onCreateContextMenu(contextMenu, activity.findViewById(R.id.buttons), null);
		List<Integer> ids = new ArrayList<>();
		// Ids in the order the screen added them.
		for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void drag(int progress)
	{
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a user drag would; progress is in
		// milliseconds, against the 90000 maximum.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
		idle();
	}

	private void assertPlaying(boolean playing)
	{
		// Playing means pause is shown and play is gone; both conditions must agree.
		assertEquals(playing, activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(playing, activity.findViewById(R.id.play).getVisibility() == View.GONE);
	}

	@Test
	public void playStreamsTheShownEpisode()
	{
		click(R.id.play);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(EP1, audio.getCurrentItem().uri);
		assertPlaying(true);
		assertEquals(app.getString(R.string.status_streaming), text(R.id.status_text));
		// The seek bar maximum and the total time follow episode 1's 90000 ms.
		assertEquals(90000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:30", text(R.id.time_total));
		// A new intent points the open screen at track 1 without recreating it.
		controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 1));
		click(R.id.play);
		assertEquals(EP2, audio.getCurrentItem().uri);
		assertPlaying(true);
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void episodeMovedOffByCompletionOrPlayNoLongerShowsStreaming()
	{
		click(R.id.play);
		// 90000 ms completes episode 1; the service moves on to EP2 and marks EP1's cache status
		// STOPPED.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(90000));
		assertEquals(EP2, audio.getCurrentItem().uri);
		assertEquals(CacheItem.Status.STOPPED, cacheMap.getStatus(EP1));
		controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 0));
		click(R.id.play);
		assertEquals(EP1, audio.getCurrentItem().uri);
		controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 1));
		idle();
		// The screen shows track 1 while track 0 plays, so no streaming status is shown.
		assertEquals("", text(R.id.status_text));
	}

	@Test
	public void pausePausesAndStopStops()
	{
		click(R.id.play);
		// After 600 ms of playing, the current time is visible.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.pause);
		// After 600 ms paused, the current time is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertTrue(audio.isPaused());
		assertPlaying(false);
		assertEquals(app.getString(R.string.status_paused), text(R.id.status_text));
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, audio.getState());
		assertPlaying(false);
		assertEquals("", text(R.id.status_text));
		// Stop resets the shown time to 0:00 and makes it visible again.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void downloadEndingWhileAnotherEpisodePlaysStoresNoPositionForIt()
	{
		click(R.id.play);
		// The 30000 ms position belongs to EP1, the playing episode.
		drag(30000);
		controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 1));
		idle();
		// A DOWNLOADED broadcast for EP2, the episode that is shown but not playing.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioCacheTest.P + "AudioCache.broadcast.DOWNLOADED")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheTest.P + "extra.FROM_URI", EP2));
		idle();
		assertEquals(CacheItem.Status.DOWNLOADED, cacheMap.getStatus(EP2));
		// EP1's 30000 ms must not be stored as EP2's progress.
		assertEquals(0, cacheMap.getProgress(EP2));
	}

	@Test
	public void draggingSeeksAndRewindGoesToStart()
	{
		click(R.id.play);
		drag(30000);
		assertEquals(30000, audio.getPosition());
		assertEquals("0:30", text(R.id.time_current));
		menu(R.id.rewind);
		assertEquals(0, audio.getPosition());
		assertEquals("0:00", text(R.id.time_current));
		drag(45000);
		assertEquals(45000, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress());
		// Context entry 18 also returns to the start and resets the bar.
		contextItem(18);
		assertEquals(0, audio.getPosition());
		assertEquals(0, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void gotoCurrentTrackShowsThePlayingEpisode()
	{
		click(R.id.play);
		controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 1));
		idle();
		assertEquals("Episode 2", text(R.id.title_text));
		assertPlaying(false);
		// Switches the screen back to the episode that is playing.
		menu(R.id.goto_current_track);
		assertEquals("Episode 1", text(R.id.title_text));
		assertPlaying(true);
	}

	@Test
	public void contextMenuPlaysPausesAndStopsACachedEpisode()
	{
		// EP1 gets a cached file with its own 90000 ms media info.
		cacheMap.files.put(EP1, "/cache/ep1.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/ep1.mp3"), new ShadowMediaPlayer.MediaInfo(90000, 0));
		// A stopped, cached episode offers entries 15 and 19.
		assertEquals(Arrays.asList(15, 19), contextMenu());
		contextItem(15);
		assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
		// While playing, 16 and 17 head the menu; after pausing, 15 takes the place of 16.
		assertEquals(Arrays.asList(16, 17), contextMenu().subList(0, 2));
		contextItem(16);
		assertTrue(audio.isPaused());
		assertEquals(Arrays.asList(15, 17), contextMenu().subList(0, 2));
		contextItem(17);
		assertEquals(AudioService.State.Stopped, audio.getState());
		assertPlaying(false);
	}
}
