/*
 * Drives AudioService directly, with no screen attached. setUp installs a two-episode playlist
 * from EpisodePlaybackTest.playlist and registers a FakeCacheMap under "audio_cache.dat". It then
 * creates the service and registers a local receiver that turns each state, position, track and
 * error broadcast into a "NAME:value" string. send hands the service one command intent and idles
 * the main looper so the posted broadcasts arrive; play instead moves the looper clock forward so
 * the shadow media player runs to the end of a track. Each test compares the exact list of events
 * a step produces, so an extra or reordered broadcast fails it.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static com.ValraDex.ma3aAlquranAlMghamsi1.EpisodePlaybackTest.EP1;
import static com.ValraDex.ma3aAlquranAlMghamsi1.EpisodePlaybackTest.EP2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Action, extra and broadcast names are all this prefix plus a suffix; the receiver strips the
	 * prefix plus "broadcast." to get the short event name.
	 */
	private static final String PREFIX = "com.ValraDex.ma3aAlquranAlMghamsi1.";
	/**
	 * Filled by the receiver registered in setUp and cleared by send and play, so each returned
	 * list holds only the events of one step.
	 */
	private final List<String> events = new ArrayList<>();
	private final EpisodePlaybackTest.FakeCacheMap cacheMap = new EpisodePlaybackTest.FakeCacheMap();
	private Playlist playlist;
	private AudioService audio;

	@Before
	public void setUp()
	{
		playlist = EpisodePlaybackTest.playlist("P", EP1, EP2);
		// The playlist slot is static on AudioService and so outlives a test; it is cleared before
		// this test's playlist is set.
		AudioService.setPlaylist(null);
		AudioService.setPlaylist(playlist);
		// The service looks up its cache map by this name, so the cache statuses the tests read
		// come from this FakeCacheMap.
		AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
		audio = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String name = intent.getAction().substring((PREFIX + "broadcast.").length());
				// Takes the state string if present, else the track index, else the seek position;
				// a broadcast carrying none of them, such as ERROR in
				// unplayableTrackStopsThenBroadcastsError, records -1.
				Object value = (intent.hasExtra(PREFIX + "extra.STATE") ? intent.getStringExtra(PREFIX + "extra.STATE") :
					intent.hasExtra(PREFIX + "extra.TRACK_INDEX") ? intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1) :
					intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
				events.add(name + ":" + value);
			}
		}, filter);
	}

	private List<String> send(String action, int track, int seekTo)
	{
		events.clear();
		// SEEK_TO rides on every command; with PLAY it sets the starting position, e.g. 30000 in
		// the pause test is read back as the paused position.
		audio.onStartCommand(new Intent(PREFIX + "audio.action." + action).putExtra(PREFIX + "extra.TRACK_INDEX", track)
			.putExtra(PREFIX + "extra.PLAYER_TYPE", 2).putExtra(PREFIX + "extra.SEEK_TO", seekTo), 0, 1);
		// Local broadcasts are delivered through the main looper, so without this idle the
		// returned list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	private List<String> play(long millis)
	{
		events.clear();
		// Moving the clock lets the shadow player reach the end of a track; 90000 ms is exactly
		// the length registered for episode 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return events;
	}

	@Test
	public void completedTrackPlaysTheNextAndTheLastStops()
	{
		assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), send("PLAY", 0, 0));
		// playlist() registered 90000 ms for EP1, which the item holds as 90 seconds.
		assertEquals(90, playlist.getItem(0).duration);
		// Completing EP1 resets the position, moves to index 1 and prepares EP2 without any new
		// command.
		assertEquals(Arrays.asList("POSITION_CHANGED:0", "TRACK_CHANGED:1", "STATE_CHANGED:Preparing",
			"STATE_CHANGED:Playing"), play(90000));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(EP2, audio.getCurrentItem().uri);
		// EP2 lasts 60000 ms and is the last item, so its completion stops playback instead of
		// advancing.
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "POSITION_CHANGED:0"), play(60000));
		assertEquals(AudioService.State.Stopped, playlist.state);
	}

	@Test
	public void pausedTrackResumesWhereItWasAndNoAutoPlayWaitsPaused()
	{
		send("PLAY", 0, 30000);
		assertEquals(Arrays.asList("STATE_CHANGED:Paused", "POSITION_CHANGED:30000"), send("PAUSE", 0, 0));
		assertEquals(Arrays.asList("STATE_CHANGED:Playing"), send("PLAY", 0, 0));
		assertEquals(30000, audio.getPosition());
		audio.setAutoPlay(false);
		// With auto-play off, starting track 1 prepares it and then waits Paused at the requested
		// 5000 ms; the next PLAY only resumes it.
		assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "STATE_CHANGED:Paused"), send("PLAY", 1, 5000));
		assertEquals(5000, audio.getPosition());
		assertEquals(Arrays.asList("STATE_CHANGED:Playing"), send("PLAY", 1, 0));
	}

	@Test
	public void cachedFileIsPlayedInsteadOfTheUri()
	{
		cacheMap.files.put(EP2, "/cache/ep2.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/ep2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Opening the URI itself is made to fail, so a successful play shows that the service
		// opened the cached path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("never fetched"));
		send("PLAY", 1, 0);
		assertTrue(audio.isPlaying() && audio.isPlayingFromCache() && audio.isPlayingLocally() && !audio.isStreaming());
		// While the cached file plays, its cache status is PLAYING; after STOP it returns to
		// DOWNLOADED.
		assertEquals(CacheItem.Status.PLAYING, cacheMap.getStatus(EP2));
		send("STOP", 0, 0);
		assertEquals(CacheItem.Status.DOWNLOADED, cacheMap.getStatus(EP2));
	}

	@Test
	public void unplayableTrackStopsThenBroadcastsError()
	{
		ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("unplayable"));
		// A failing data source yields Stopped first and the ERROR broadcast second, in that
		// order.
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:-1"), send("PLAY", 0, 0));
		assertTrue(!audio.isPrepared() && !audio.isStreaming());
	}

	@Test
	public void sameCurrentPlaylistKeepsItsPlaceAndReplaceLeavesAnotherOne()
	{
		send("PLAY", 1, 0);
		Playlist reloaded = EpisodePlaybackTest.playlist("P", EP1, EP2);
		// The reloaded list has the same id "P" as the playing one, so it takes over index 1 and
		// the Playing state.
		AudioService.replacePlaylist(reloaded);
		assertSame(reloaded, audio.getPlaylist());
		assertEquals(1, reloaded.getCurrentIndex());
		assertEquals(AudioService.State.Playing, reloaded.state);
		Playlist other = EpisodePlaybackTest.playlist("Q", EP1);
		// A list with another id is ignored by replacePlaylist while a playlist is current; only
		// setPlaylist switches, and the new list starts at index -1.
		AudioService.replacePlaylist(other);
		assertSame(reloaded, audio.getPlaylist());
		AudioService.setPlaylist(other);
		assertSame(other, audio.getPlaylist());
		assertEquals(-1, other.getCurrentIndex());
		AudioService.setPlaylist(null);
		// With no current playlist, replacePlaylist installs the given list.
		AudioService.replacePlaylist(reloaded);
		assertSame(reloaded, audio.getPlaylist());
	}
}
