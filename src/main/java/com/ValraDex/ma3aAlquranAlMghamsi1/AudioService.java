package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the installed playlist with the framework MediaPlayer, from the download
 * cache when it holds the file, else from the item's uri. Every change of state, position and
 * track goes out as a local broadcast; at the end of a track the next one plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State { Preparing, Playing, Paused, Stopped }

	private static volatile Playlist playlist;

	int playerType;
	State state = State.Stopped;
	int trackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private AudioItem currentItem = new AudioItem();
	private boolean prepared, fromCache, autoPlay = true;
	private int startPosition;
	private final Handler handler = new Handler();

	/**
	 * A download started to play when done but without an intent of its own to send (Play in the
	 * download mode) plays here once the cache has taken it, from the progress stored for it.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!autoPlay || playlist == null ||
				!intent.getBooleanExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false) ||
				intent.getParcelableExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT") != null)
				return;
			final String uri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
			for (int i = 0; i < playlist.size(); i++)
			{
				if (uri.equals(playlist.getItem(i).uri))
				{
					final int index = i;
					// Posted, so the cache service has marked the file downloaded before it is looked up.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
							play(index, (cacheMap != null ? cacheMap.getProgress(uri) : 0));
						}
					});
					return;
				}
			}
		}
	};

	// Installs the playlist; a new instance of the current playlist takes over its current index and state.
	static void setPlaylist(Playlist newPlaylist)
	{
		final Playlist current = playlist;
		if (newPlaylist != null && newPlaylist != current && newPlaylist.isSamePlaylist(current))
		{
			newPlaylist.setCurrentIndex(current.getCurrentIndex());
			newPlaylist.state = current.state;
		}
		playlist = newPlaylist;
	}

	// Installs the playlist only in place of the same playlist or when there is none, never over another podcast's.
	static void replacePlaylist(Playlist newPlaylist)
	{
		final Playlist current = playlist;
		if (current == null || current.isSamePlaylist(newPlaylist)) setPlaylist(newPlaylist);
	}

	Playlist getPlaylist() { return playlist; }

	/**
	 * The item the player is on, an empty one before the first PLAY.
	 */
	AudioItem getCurrentItem() { return currentItem; }

	int getPlayerType() { return playerType; }
	State getState() { return state; }
	boolean isPlaying() { return state == State.Playing; }
	boolean isPaused() { return state == State.Paused; }

	/**
	 * True while the player holds a prepared track, playing or paused.
	 */
	boolean isPrepared() { return prepared; }

	boolean isStreaming() { return player != null && !fromCache && !currentItem.isLocal(); }
	boolean isPlayingLocally() { return player != null && (fromCache || currentItem.isLocal()); }
	boolean isPlayingFromCache() { return player != null && fromCache; }

	/**
	 * Milliseconds: the start position while preparing, 0 when stopped.
	 */
	int getPosition()
	{
		if (prepared) return player.getCurrentPosition();
		return (player != null ? startPosition : 0);
	}

	int getDuration() { return (prepared ? player.getDuration() : 0); }

	/**
	 * A track still preparing starts at the position once prepared. Stopped, there is nothing to
	 * seek.
	 */
	void seekTo(int position)
	{
		if (player == null) return;
		if (prepared) player.seekTo(position);
		else startPosition = position;
		broadcastPosition(position);
	}

	/**
	 * Whether a prepared track starts at once; if not, it waits paused at its start position.
	 */
	void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter filter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(downloadReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		broadcastManager.unregisterReceiver(downloadReceiver);
		release();
		setState(State.Stopped);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * START only starts the service. PLAY of the paused track resumes it; any other PLAY loads
	 * TRACK_INDEX and starts at SEEK_TO.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent != null ? intent.getAction() : null);
		if ("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY".equals(action))
		{
			playerType = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", playerType);
			play(intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex),
				intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", 0));
		}
		else if ("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PAUSE".equals(action))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
				broadcastPosition(player.getCurrentPosition());
			}
		}
		else if ("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.STOP".equals(action))
		{
			stop();
		}
		return START_NOT_STICKY;
	}

	private void play(int index, int position)
	{
		final AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null) return;
		if (state == State.Paused && prepared && index == trackIndex && item.isSameAs(currentItem))
		{
			player.start();
			setState(State.Playing);
			return;
		}
		if (player != null)
		{
			// The track moved off keeps the status a stop gives it, not Playing or Streaming.
			state = State.Stopped;
			updateCacheStatus();
		}
		release();
		trackIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		startPosition = position;
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		fromCache = (cacheMap != null && cacheMap.isAvailable(item.uri));
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(fromCache ? cacheMap.getFilePath(item.uri) : item.uri);
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void stop()
	{
		release();
		setState(State.Stopped);
		// A stopped track starts over.
		broadcastPosition(0);
		stopSelf();
	}

	private void release()
	{
		if (player != null) player.release();
		player = null;
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// Items of unknown length take it from the player, so the screens can show the total time.
		if (currentItem.duration == 0) currentItem.duration = mp.getDuration() / 1000;
		if (startPosition > 0) mp.seekTo(startPosition);
		if (autoPlay) mp.start();
		setState(autoPlay ? State.Playing : State.Paused);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		final int next = trackIndex + 1;
		if (playlist == null || !playlist.isValidIndex(next))
		{
			stop();
			return;
		}
		broadcastPosition(0);
		final Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.TRACK_CHANGED");
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", next);
		broadcast(intent);
		play(next, 0);
	}

	/**
	 * Stopped goes out before ERROR, so the screens' error status is not cleared by the stop.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		release();
		setState(State.Stopped);
		broadcast(new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.ERROR"));
		return true;
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null) playlist.state = newState;
		updateCacheStatus();
		final Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.STATE_CHANGED");
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.STATE", newState.name());
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", playerType);
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	/**
	 * A remote item's cache status tells how it plays: STREAMING, or PLAYING from the cache, then
	 * PAUSED, and once stopped STOPPED, or DOWNLOADED again for a cached file.
	 */
	private void updateCacheStatus()
	{
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap == null || !currentItem.isRemote() || state == State.Preparing) return;
		CacheItem.Status status = CacheItem.Status.PAUSED;
		if (state == State.Playing) status = (fromCache ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
		else if (state == State.Stopped) status = (fromCache ? CacheItem.Status.DOWNLOADED : CacheItem.Status.STOPPED);
		cacheMap.setStatus(currentItem.uri, status);
	}

	private void broadcastPosition(int position)
	{
		final Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.POSITION_CHANGED");
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE", currentItem.uri);
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
