/*
 * Runs the screen for one podcast episode. It shows one item of a Playlist by index and lets the
 * user play, pause, stop, rewind, stream, download, delete or share it. onStart binds AudioService
 * for playback and AudioCacheService for stored files and saved positions, and registers three
 * local broadcast receivers; onStop undoes every one of these steps. When the two playlists match,
 * the screen and the audio service share one Playlist instance. trackIndex names the episode on
 * screen, which can differ from the track the service is on. Most view updates go through
 * showTrack, setupSeekBar and the receivers, which first compare the URI or track against
 * getCurrentFileUri or trackIndex.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ValraDex.ma3aAlquranAlMghamsi1.AudioService.State;
import com.ValraDex.ma3aAlquranAlMghamsi1.CacheItem.Status;

import java.util.Date;

public class Podcast14136_Episode extends AndromoActivity
{
	/**
	 * The bound flags become true only when a connection callback arrives, while the requested
	 * flags become true as soon as bindService is called. onStart checks both so it never binds
	 * twice. onStop unbinds when either is set, so a binding that has not connected yet is
	 * released too.
	 */
	private boolean cacheBound, serviceBound, cacheBindRequested, bindRequested;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The episode list shown here. It is replaced by the service's own instance when
	 * isSamePlaylist matches, so the screen and the service read the same current index and state.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Created in the constructor with a runnable that flips timeCurrent between visible and
	 * invisible on each run. startBlinking and stopBlinking drive it from the paused and playing
	 * states.
	 */
	private Blinker blinker;
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusText, timeCurrent, timeTotal;
	private int toolbarColor;
	/**
	 * Static and never assigned elsewhere in this class, so download entries here depend only on
	 * the item type and the cache status.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * The visibility the next blink tick will apply; the runnable inverts it after each tick.
	 */
	private boolean blinkVisible;

	private ImageButton playButton, pauseButton;
	private View buttonsView;

	/**
	 * Resolved in onCreate from the resource id registered under the Podcast14136 class name, and
	 * only read when showTrack builds a list name.
	 */
	int listId = -1;
	/**
	 * Index of the episode on screen within playlist, -1 until showTrack accepts an item. It is
	 * saved under the key Track so a recreated screen returns to the same episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button, reloaded from PodcastPreferences in every onStart. For a
	 * remote episode that is not in the cache, only STREAM plays it at once; other modes start a
	 * download that autoplays.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Bound to the main thread. The cache receiver uses it to restore the status line some time
	 * after a deletion message.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for control icons and texts; applyToolbarColor replaces it with a theme or swatch
	 * color.
	 */
	private int iconTint = 0xdfffffff;

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Uses the preferred mode, so the same tap on an uncached remote episode either
			// streams it or downloads it, depending on the setting.
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override public final void onClick(View v) { pausePlayback(); }
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Connection to AudioService. On connect it settles which playlist the service and the screen
	 * use, then draws the seek bar, the menu and the blink state from the service's current state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; if that reference is already gone,
			// the callback returns early and serviceBound stays false.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			if (audioService == null) return;
			serviceBound = true;
			setupSeekBar();

			// An empty service takes this screen's playlist and a matching one is shared. A
			// different playlist is replaced only while the player is not preparing, playing or
			// paused, so opening this screen does not cut off a running episode from another list.
			if (playlist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// No current playlist. Replace it with this one.
					audioService.setPlaylist(playlist);
					// Marks the service as driven by this kind of screen; the state receiver and
					// the else branch below ignore players of any other type.
					audioService.playerType = 2;
				}
				else
				if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Playlist matches; use the service's instance.
					playlist = servicePlaylist;
				}
				else
					if (servicePlaylist.state != State.Preparing &&
						servicePlaylist.state != State.Playing &&
						servicePlaylist.state != State.Paused)
				{
					// Playlist differs and player is not busy. Replace the current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Menu items such as go-to-current depend on the service, so the options menu is
				// rebuilt now that the service is known.
				supportInvalidateOptionsMenu();

				// Paused on the shown track with the same item: the time display starts blinking.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.state == State.Paused)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist. This
				// happens only if that playlist is non-empty, the player type is 2, and the
				// playlist's recorded class name equals this activity's name or contains the
				// stored fragment.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
					if (servicePlaylist.size() > 0)
					if (audioService.getPlayerType() == 2)
				{
					final String activityName = getClass().getName();
					if (activityName.equals(servicePlaylist.className) ||
					    activityName.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the cache file, then refreshes the
	 * status line, the saved position and the download menu items for the episode on screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// Selects audio_cache.dat and then hands the podcast-specific file name to
				// mergeAndDelete. onStart repeats this pair when the service is already bound.
				cacheService.switchCache("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast14136_cache.dat");
				if (playlist != null)
				{
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateCacheStatus(currentItem.uri);
						// The stored position is restored only when the service is not on this
						// very track. Otherwise the service's live position reaches the bar
						// through setupSeekBar and the position broadcasts.
						boolean isActivePlaylist = false;
						if (audioService != null)
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex)
							isActivePlaylist = true;
						if (!isActivePlaylist)
							restoreSavedProgress(currentItem.uri);
					}
					updateMenuItemVisibility();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Skips an id that is already in the menu, so no context menu item is ever added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int itemTextId)
	{
		if (menu.findItem(itemId) != null) return;
		menu.add(0, itemId, 0, itemTextId);
	}

	/**
	 * Sets iconTint and applies it to the play and pause icons and to the five text views of the
	 * controls and the header.
	 */
	private void applyToolbarColor(int iconColor)
	{
		// The value 0xffffffff here means the tint is read from the toolbar theme. If that theme
		// attribute resolves to 0, iconTint keeps its previous value.
		if (iconColor == 0xffffffff)
		{
			final int toolbarThemeResourceId = ThemeResolver.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0)
			{
				final int textColor = ThemeResolver.resolveColorResource(this, toolbarThemeResourceId);
				iconTint = ThemeResolver.resolveColorValue(textColor);
			}
		}
		else
		{
			iconTint = iconColor;
		}
		// Each view is optional in the layout; a missing id just skips that view.
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) playImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(iconTint);
		final TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setTextColor(iconTint);
		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(iconTint);
		final TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) trackTextView.setTextColor(iconTint);
		final TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) dateTextView.setTextColor(iconTint);
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast14136_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() { return navigationHelper.isParentReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Only the blinker is built here, because views do not exist before onCreate; the runnable
	 * checks timeCurrent for null on every tick.
	 */
	public Podcast14136_Episode() {
		super();
		blinker = new Blinker(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrent != null)
				{
					timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Polls the service once per second while it plays. The bar is redrawn only when the service
	 * is on this playlist and on this track. Rescheduling depends only on the service playing, so
	 * the loop keeps running while another track plays. Once playback pauses or stops the loop
	 * ends, and setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null) if (audioService != null)
				if (audioService.isPlaying() || audioService.isPaused())
			{
				{
					if ((playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist())) &&
						audioService.trackIndex == trackIndex)
					{
						final int position = audioService.getPosition();
						// A position of 0 or less is shown as 0:00 with the bar at zero.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatPosition(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the numeric ids added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Without a bound cache
	 * service, download and delete go as intents to AudioCacheService, which starts it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent;

		switch (item.getItemId())
		{
			case 11:
				{
					if (playlist == null) return true;
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem == null) return true;
					// A fresh request code from RequestCodes.next keeps this PendingIntent
					// distinct from earlier ones made from the same target.
					final int requestCode = RequestCodes.next();
					final String title = currentItem.title;
					final PendingIntent autoplayCompleteIntent =
					Podcast14136.createAutoplayIntent(Podcast14136_Episode.this,
					playlist, trackIndex, title, requestCode);
					// Download now and on completion play with default player
					if (cacheService == null)
					{
						serviceIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD",
						null,
						Podcast14136_Episode.this.getApplicationContext(),
						AudioCacheService.class);
						serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
						serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT", autoplayCompleteIntent);
						startService(serviceIntent);
					}
					else
					{
						cacheService.downloadAudio(getCurrentFileUri(),false, true, autoplayCompleteIntent);
					}
				}
				break;
			case 12:
			{
				if (cacheService == null)
				{
					serviceIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD",
					null,
					Podcast14136_Episode.this.getApplicationContext(),
					AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				else
				{
					cacheService.downloadAutoplay(getCurrentFileUri(), false);
				}
			}
			return true;
			case 13:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
			}
			return true;
			case 14:
				{
					// Within this case the id is always 14, so the episode streams whatever the
					// preferred mode is.
					playEpisode(item.getItemId() == 14 ? PlayMode.STREAM : playbackMode);
				}
				break;
			case 15:
				{
					playEpisode(playbackMode);
				}
				break;
			case 16:
			{
				// Pauses only when the service is on this playlist and this track, so the pause
				// item cannot stop another episode.
				if (isActivePlayingTrack()) pausePlayback();
			}
			return true;
			case 17:
			{
				if (isPlaylistActive())
				{
					final Intent stopIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.STOP",
					null,
					Podcast14136_Episode.this.getApplicationContext(),
					AudioService.class);
					startService(stopIntent);
				}
			}
			return true;
			case 18:
			{
				// Seeks the service to 0 and clears the stored progress of
				// playlist.getCurrentItem(). The bar is zeroed only when the screen shows the
				// track the service is on.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null)
					{
						if (playlist != null)
						{
							final AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isActivePlayingTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			case 19:
			{
				// A bound service deletes directly; otherwise a DELETE intent carrying the current
				// URI starts the service to do it.
				if (cacheService != null)
					cacheService.deleteAudio(getCurrentFileUri());
				else
				{
					final Intent deleteIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DELETE",
					null,
					Podcast14136_Episode.this.getApplicationContext(),
					AudioCacheService.class);
					deleteIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
			}
			return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast14136_activity_title);

		// The controls come from a ViewStub filled with episode_controls. NO_ID lets the inflated
		// root keep its own id. If inflation returns null, the stub is hidden.
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}


		// Buttons are looked up once, get their click listeners and are registered for the
		// long-press context menu; the whole buttons area gets the same menu.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);


		// Resolved once per instance; -1 means the lookup has not run yet.
		if (listId == -1) listId = ResourceIds.getIdForName(this, "com.ValraDex.ma3aAlquranAlMghamsi1.Podcast14136");
		// After recreation, the saved index is restored here, and onStart shows that track once
		// the playlist is loaded.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
				if (trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast14136_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		ActivityLifecycleHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The all-ones value makes applyToolbarColor take the tint from the toolbar theme until a
		// swatch arrives.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Builds the menu only when both the cache service and the playlist are present. Remote
	 * episodes not yet in the cache get download, cancel, stream, pause and stop entries. Others
	 * get play, pause and stop. Rewind and delete are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null)
			if (playlist != null)
		{
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !cacheService.isAvailable(getCurrentFileUri()))
			{
				// Download entries need downloads enabled and a cache status that canDownload
				// accepts; cancel appears only while the status is QUEUED or DOWNLOADING.
				if (downloadsEnabled) if (canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				boolean showStreamItem;
				if (cacheService != null)
				{
					final Status cacheStatus = cacheService.getStatus(getCurrentFileUri());
					// Streaming is offered only when the file is in none of the listed states. For
					// example, a NONE status shows the item, while DOWNLOADING hides it.
					showStreamItem = (cacheStatus != Status.STREAMING &&
					cacheStatus != Status.DOWNLOADING &&
					cacheStatus != Status.DOWNLOADED &&
					cacheStatus != Status.PLAYING &&
					cacheStatus != Status.PAUSED);
				}
				else
					showStreamItem = false;
				if (showStreamItem)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isActivePlayingTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isActivePlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no service bound, isActivePlayingTrack is false, so the first test passes
				// and the audioService call after it is never made. In that case only play is
				// offered.
				if (audioService == null)
				{
					if (!isActivePlayingTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isActivePlayingTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isActivePlayingTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isActivePlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind needs a bar position above zero, and delete needs the file to be in the
			// cache.
			if (seekBar != null) if (seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.isAvailable(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the four items that later code shows and hides. The share item is
	 * removed unless shareEnabled, which stays false in this class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		ActivityLifecycleHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Takes the newest playlist from Podcast14136_PlaylistManager when it has one. The screen
	 * changes episode only if the intent names a track index.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			final Playlist playlist = Podcast14136_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) this.playlist = playlist;
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Options-menu counterparts of the context actions, plus go-to-current, preferences and share.
	 * Cache actions fall back to service intents when the cache service is not bound, as in
	 * onContextItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent serviceIntent, intent;

		switch(item.getItemId())
		{
		case R.id.cancel_download:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			{
				if (cacheService != null) cacheService.deleteAudio(getCurrentFileUri());
				else
				{
					serviceIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DELETE",
					null,
					Podcast14136_Episode.this.getApplicationContext(),
					AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
			}
			return true;
		case R.id.download:
			{
				if (cacheService == null)
				{
					serviceIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD",
					null,
					Podcast14136_Episode.this.getApplicationContext(),
					AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				else
				{
					cacheService.downloadAutoplay(getCurrentFileUri(), false);
				}
			}
			return true;
		case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps to the playlist's current index. A value of -1 means nothing is
					// current and brings up a toast instead.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) showTrack(trackIndex);
					else Toast.makeText(Podcast14136_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Podcast14136_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;
		case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null)
					{
						if (playlist != null)
						{
							final AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isActivePlayingTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case R.id.share:
			{
				// Builds the text as title, then an optional parenthesised part, a space and the
				// URI. For example, author A, album B and a date that parses give "Title (A, B,
				// date) uri". Only album B gives "Title (B) uri".
				String description = "";
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						description = currentItem.title;
						String author = currentItem.author;
						String album = currentItem.subtitle;
						String date = currentItem.pubDate;
						final boolean hasAuthor = (author != null && author.length() > 0);
						final boolean hasAlbum = (album != null && album.length() > 0);
						final boolean hasDate = (date != null && date.length() > 0);
						if (hasAuthor || hasAlbum || hasDate)
						{
							description += " (";
							if (hasAuthor)
							{
								description += author;
								if (hasAlbum)
									description += ", " + album;
								if (hasDate)
								{
									// A date that DateParser cannot parse is left out, but the
									// comma and parentheses around the other parts stay.
									final Date dateTime = DateParser.parse(date);
									if (dateTime != null)
										description += (", " + DateUtils.formatDateTime(Podcast14136_Episode.this,
										dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
								}
							}
							else if (hasAlbum)
							{
								description += album;
								if (hasDate)
								{
									final Date dateTime = DateParser.parse(date);
									if (dateTime != null)
										description += (", " + DateUtils.formatDateTime(Podcast14136_Episode.this,
										dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
								}
							}
							else if (hasDate)
							{
								final Date dateTime = DateParser.parse(date);
								if (dateTime != null)
									description += (DateUtils.formatDateTime(Podcast14136_Episode.this,
									dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
							}
							description += ")";
						}
						description += " "; // Separate URI
						description += currentItem.uri;
					}
					// With a playlist but no item at trackIndex, description is still empty, so an
					// empty text is shared. With no playlist, the screen title is shared.
					shareText = description;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to takes the built text as its format argument; the plain-text
				// ACTION_SEND intent then goes to whichever app handles it.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

				startActivity(intent);
			}
			return true;
		case R.id.stop:
			{
				// STOP is sent only when the service plays this playlist, whatever track it is on.
				if (isPlaylistActive())
				{
					final Intent stopIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.STOP",
					null,
					Podcast14136_Episode.this.getApplicationContext(),
					AudioService.class);
					startService(stopIntent);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes the item visibilities each time the menu is prepared. updateMenuItemVisibility
	 * and updateGotoItemVisibility apply similar rules between these calls.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentPlayingTrack = playlist.getCurrentIndex();
				// The go-to item shows only when the service's playlist is this one and it is on
				// another track. For example, with the service on track 3 and the screen on track
				// 5, it is visible.
				gotoCurrentItem.setVisible((activePlaylist && currentPlayingTrack != -1 && currentPlayingTrack != trackIndex));
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		// Download appears only for remote items that are not yet cached and pass canDownload.
		// Cancel appears while such an item is queued or downloading. Delete appears whenever the
		// file is in the cache.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			final String fileUri = getCurrentFileUri();
			boolean downloadAllowed = false;
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				if (currentItem.isRemote())
					if (!cacheService.isAvailable(fileUri))
						downloadAllowed = true;

			if (downloadItem != null)
				downloadItem.setVisible(downloadAllowed && canDownload(fileUri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadAllowed && isQueuedOrDownloading(fileUri));

			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isAvailable(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored even when it is -1; onCreate reads it back unchanged.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from Podcast14136_PlaylistManager the first time. Later starts keep
		// the instance, which may have been swapped for the service's.
		if (playlist == null)
		{
			playlist = Podcast14136_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int trackIndex;
			// A track already chosen, by a restore or an earlier start, takes priority over the
			// launch intent's TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		// Loads preference
		playbackMode = PodcastPreferences.getPlayMode(this);

		// Binding, not starting, ties the service to this screen. The START action and player type
		// 2 travel on the binding intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.START", null, this.getApplicationContext(),
					AudioService.class);
			startIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises the priority of the bound service.
		if (!cacheBound && !cacheBindRequested) {
			// Bind to the cache service.
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.START", null, this.getApplicationContext(),
					AudioCacheService.class);
			startService(cacheIntent); // Start then bind.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.switchCache("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast14136_cache.dat");
			}
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it to null so the next onStart registers a new one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ERROR");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Draws the bar from whatever is known now; the service connection calls this again once
		// the service arrives.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Asks for the cache to be saved before the binding is dropped. cacheService may already
		// be null here and is passed either way.
		AudioCacheService.requestSaveCache(this, cacheService);
		// Unbinds even if only a request was made, then clears all flags so the next onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) { localBroadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null; }
		if (fileDownloaderReceiver != null) { localBroadcastManager.unregisterReceiver(fileDownloaderReceiver); fileDownloaderReceiver = null; }
		if (cacheReceiver != null) { localBroadcastManager.unregisterReceiver(cacheReceiver); cacheReceiver = null; }
		// Cleared so later accesses look the views up again with findViewById.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Colors the controls and the header with the swatch unless it is 0xffffffff. The icon tint is
	 * applied in every case, and 0xffffffff sends applyToolbarColor to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor)
	{
		if (toolbarColor != 0xffffffff)
		{
			this.toolbarColor = toolbarColor;
			final LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(this.toolbarColor);

			final LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(toolbarIconColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Reacts to cache broadcasts. Apart from LOADED, each branch acts only when the broadcast URI
	 * equals the episode on screen, and updates the status line and the download menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean doUpdate = false;

			if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");
				// Either cache file name counts, because onStart and the connection callback work
				// with both.
				if (filename != null)
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast14136_cache.dat"))
						updateMenuItemVisibility();
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
						updateMenuItemVisibility();
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItemVisibility();
					setStatusText(Status.DOWNLOADED);
					if (cacheService != null) if (playlist != null)
					{
						// -1 marks that no audio service is bound or that it is on another track.
						// Then only the status is stored, with no position.
						final int position = (isActivePlayingTrack()? audioService.getPosition(): -1);
						if (position != -1)
							cacheService.setProgressAndStatus(fromUri, position, Status.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, Status.DOWNLOADED);
					}
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deleted message stays for 4500 ms. Then the status line is rebuilt from the
				// service state (playing, paused) or else from the cache status.
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// Make sure the message is displayed.
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								// Restore status message
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(Status.PLAYING);
									else if (audioService.isPaused())
										setStatusText(Status.PAUSED);
									else
									{
										if (cacheService != null)
											setStatusText(cacheService.getStatus(getCurrentFileUri()));
									}
								}
								else
								{
									if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItemVisibility();
							}
						}, 4500);
					}
					Toast.makeText(Podcast14136_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(Status.CANCELLED);
					updateMenuItemVisibility();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					final String errorMessage = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(Status.ERROR);
					updateMenuItemVisibility();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file in the FILE extra, not in FROM_URI. Status.valueOf
				// throws if STATUS holds a name that is not a Status constant.
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					final String statusStr = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.STATUS");
					if (statusStr != null)
					{
						final Status status = Status.valueOf(statusStr);
						setStatusText(status);
						doUpdate = true;
					}
				}
			}
			// Only STATUS_CHANGE sets doUpdate; the other branches refresh the menu themselves.
			if (doUpdate) updateMenuItemVisibility();
		}
	}

	/**
	 * Reacts to audio service broadcasts. State changes redraw the play and pause buttons, the
	 * blink and the status for this episode. Position changes move the bar and store progress. A
	 * track change shows the new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.STATE_CHANGED".equals(action))
			{
				final String newState = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.STATE");
				// A missing player type reads as 0, so such broadcasts are treated as coming from
				// another player and only clear the controls.
				final int playerType = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 0);

				// Get broadcasted item info
				final AudioItem currentItem =
				(AudioItem)intent.getParcelableExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.CURRENT_ITEM");
				boolean isActivePlaylist = false;
				// The broadcast counts for this screen only when it comes from player type 2 and
				// the playlist's current index is the shown track. Its item must also be the same
				// as the playlist's current item.
				if (playerType == 2)
					if (playlist != null && currentItem != null)
						if (playlist.getCurrentIndex() == trackIndex)
						if (currentItem.isSameAs(playlist.getCurrentItem()))
							isActivePlaylist = true;
				if (isActivePlaylist)
				{
					// This track is updated
					final State state = State.valueOf(newState);
					// Toggle button visibility
					setPlayPauseVisible(state == State.Playing);
					if (state == State.Playing)
					{
						// Playing refreshes the bar and restarts the once-per-second loop. It also
						// stops blinking and shows the cache status, falling back to PLAYING when
						// the cache reports NONE.
						setupSeekBar();
						stopBlinking();
						setStatus(getCurrentFileUri(), Status.PLAYING);
					}
					else if (state == State.Paused)
					{
						startBlinking();
						setStatusText(Status.PAUSED);
					}
					else if (state == State.Stopped)
					{
						resetPlaybackUi();
						stopBlinking();
						setStatus(getCurrentFileUri(), Status.STOPPED);
					}
					else if (state == State.Preparing)
					{
						// While preparing, the buffering message is shown only for remote items
						// that have no local copy in the cache.
						stopBlinking();
						if (playlist != null)
						{
							final AudioItem currentTrackInfo = playlist.getItem(trackIndex);
							if (currentTrackInfo != null)
								if (currentTrackInfo.isRemote())
									if (cacheService == null || !cacheService.isAvailable(currentTrackInfo.uri))
									setStatusMessage(getString(R.string.buffering));
						}
					}
					if (state == State.Playing) updateGotoItemVisibility();
				}
				else
				{
					// Clear status
					resetPlaybackUi();
					setPlayPauseVisible(false);
					stopBlinking();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.POSITION_CHANGED".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE");
				// Only positions for the file on screen are used. Each one is also written to the
				// cache, so the episode resumes there later.
				if (isCurrentFile(fileUri))
				{
					// Update display to currently playing track
					final int currentPosition = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
					}
					if (cacheService != null)
						cacheService.setProgress(fileUri, currentPosition);
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text is not shown on this screen.
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.TRACK_CHANGED".equals(action))
			{
				final int currentTrackIndex = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", -1);
				// When the service moves to another track, the screen follows it.
				if (currentTrackIndex != trackIndex)
				{
					showTrack(currentTrackIndex);
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// Errors are shown only while a service is bound.
					setStatusText(Status.ERROR);
				}

			}
		}
	}

	/**
	 * Reacts to FileDownloader broadcasts for the episode on screen: byte progress, cancellation
	 * and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					final long progressBytes = intent.getLongExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TOTAL_BYTES", 0L);
					// With a known total, the message shows both counts and the bar shows
					// progress. When the total is 0 (unknown), only the received byte count is
					// shown.
					if (totalBytes > 0L)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// The long byte counts pass through TimeFormatter.toProgressValue before
						// they reach the int range of the ProgressBar.
						setDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
								TimeFormatter.toProgressValue(totalBytes));
					}
					else
					{
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItemVisibility();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(Status.CANCELLED);
					hideDownloadProgress();
					updateMenuItemVisibility();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri()))
				{
					final String errorMessage = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(Status.ERROR);
					hideDownloadProgress();
					updateMenuItemVisibility();
				}
			}
		}
	}

    /**
     * True when the service's playlist is this screen's playlist, whatever track it is on; false
     * when either is missing.
     */
    private boolean isPlaylistActive()
    {
        boolean result = false;
        if (audioService != null)
            if (playlist != null)
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    result = true;

        return result;
    }

    /**
     * True only for the DOWNLOADING status; QUEUED does not count.
     */
    private boolean isDownloading(String fileUri)
    {
        boolean result = false;
        if (cacheService != null)
        {
            result = (cacheService.getStatus(fileUri) == Status.DOWNLOADING);
        }

        return result;
    }

	/**
	 * False while the file is queued, downloading, downloaded or playing, and also when no cache
	 * service is bound. States such as STREAMING or PAUSED allow a download.
	 */
	private boolean canDownload(String fileUri)
	{
		boolean result = false;
		if (cacheService != null)
		{
			final Status cacheStatus = cacheService.getStatus(fileUri);
			result = (cacheStatus != Status.QUEUED &&
					  cacheStatus != Status.DOWNLOADING &&
					  cacheStatus != Status.DOWNLOADED &&
					  cacheStatus != Status.PLAYING);
		}
		return result;
	}

    private boolean isQueuedOrDownloading(String fileUri)
    {
        boolean result = false;
        if (cacheService != null)
        {
            final Status cacheStatus = cacheService.getStatus(fileUri);
            result = (cacheStatus == Status.QUEUED ||
                      cacheStatus == Status.DOWNLOADING);
        }
        return result;
    }

	/**
	 * Null or empty URIs never match, so the empty string from getCurrentFileUri is never taken
	 * for a real file.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		boolean result = false;
		if (fileUri != null && fileUri.length() > 0)
			if (fileUri.equals(getCurrentFileUri()))
			result = true;

		return result;
	}

	/**
	 * Looks the view up on first use, because onStop clears other view fields and views can be
	 * missing from the layout.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setText(text);
	}

	/**
	 * True only when the service plays this playlist and its trackIndex equals the screen's. It is
	 * stricter than isPlaylistActive.
	 */
	private boolean isActivePlayingTrack()
	{
		boolean result = false;
		if (audioService != null) if (playlist != null)
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			if (audioService.trackIndex == trackIndex)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Moves the bar to the cached position when it is above zero; a zero or negative position
	 * leaves the bar as it is.
	 */
	private void restoreSavedProgress(String fileUri)
	{
		int progress;
		if (cacheService != null)
		{
			progress = cacheService.getProgress(fileUri);
			if (progress > 0)
			if (getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatPosition(progress));
			}
		}
	}


	/**
	 * Returns 0 when there is no bar, so playback starts from the beginning.
	 */
	private int getSeekProgress()
	{
		int result = 0;
		if (getSeekBar() != null)
		{
			result = seekBar.getProgress();
		}

		return result;
	}

	/**
	 * Compares the playlist's current index with the shown track; the service is not checked.
	 */
	private boolean isPlayingTrack()
	{
		boolean result = false;
		if (playlist != null)
		{
			final int trackIndex = playlist.getCurrentIndex();
			if (trackIndex == this.trackIndex)
				result = true;
		}

		return result;
	}

	private void setStatusMessage(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Resets only the position; the total time and the play and pause buttons are left as they
	 * are.
	 */
	private void resetPlaybackUi()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Copies the service's state onto the controls the same way the state receiver does, for
	 * showTrack. Nothing is done when no service is bound.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			setPlayPauseVisible(audioService.isPlaying());
			State state = audioService.getState();
			Status status;
			if (state == State.Playing)
			{
				setupSeekBar();
				stopBlinking();
				// The cache status takes priority; PLAYING is shown only when the cache reports
				// NONE.
				status = getCacheStatus(getCurrentFileUri(), Status.PLAYING);
			}
			else if (state == State.Paused)
			{
				startBlinking();
				status = Status.PAUSED;
			}
			else if (state == State.Stopped)
			{
				resetPlaybackUi();
				stopBlinking();
				status = getCacheStatus(getCurrentFileUri(), Status.STOPPED);
			}
			else if (state == State.Preparing)
			{
				stopBlinking();
				if (playlist != null)
				{
					final AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null)
						if (currentTrack.isRemote())
							if (cacheService == null || !cacheService.isAvailable(currentTrack.uri))
							setStatusMessage(getString(R.string.buffering));

					// Preparing returns here without calling setStatusText, so the buffering
					// message or the previous text stays.
					return;
				}
				else return;
			}
			else return;
			setStatusText(status);
		}
	}

	/**
	 * Lazy lookup that keeps an existing instance, unlike setupSeekBar, which always looks the
	 * view up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Draws the bar from the live service when it is prepared on this track, or else from the
	 * cached progress. It also installs the drag listener and sets the play and pause buttons.
	 * Nothing happens until both the bar and the service exist.
	 */
	private void setupSeekBar()
	{
		// Always looked up again, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isActivePlayingTrackResult = false;
			if (playlist != null) if (playlist.isSamePlaylist(audioService.getPlaylist()))
				if (audioService.trackIndex == trackIndex)
				isActivePlayingTrackResult = true;

			// The maximum comes from the service's duration, so the bar uses the same units as the
			// positions it reports.
			if (audioService.isPrepared() && isActivePlayingTrackResult)
			{
				seekBar.setMax(audioService.getDuration());
				final int progress = audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatPosition(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				final int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormatter.formatPosition(duration));
				else
					setTotalTimeText("0:00");

				// Starts the once-per-second updater only while playing; a paused service leaves
				// the bar still.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				final AudioItem currentTrack = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (cacheService != null && currentTrack != null)
				{
					final int progress = cacheService.getProgress(currentTrack.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatPosition(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Installed every time, replacing any earlier listener, so only one listener is ever
			// active.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser) if (audioService != null)
					{

						boolean isActivePlayingTrackResult = false;
						if (playlist != null) if (playlist.isSamePlaylist(audioService.getPlaylist()))
							if (audioService.trackIndex == trackIndex)
							isActivePlayingTrackResult = true;
						// The service seeks only when it is on this track. Otherwise a drag just
						// moves the display and stores the cached progress, which the next play
						// passes as SEEK_TO.
						if (isActivePlayingTrackResult)
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.formatPosition(progress));
						if (cacheService != null)
							cacheService.setProgress(getCurrentFileUri(), progress);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// Pause is shown only when the service plays this exact track.
			setPlayPauseVisible(audioService.isPlaying() && isActivePlayingTrackResult);
		}
	}

	/**
	 * A cached status other than NONE wins. For example, NONE with a STOPPED default gives
	 * STOPPED, which setStatusText shows as empty.
	 */
	private Status getCacheStatus(String fileUri, Status defaultStatus)
	{
		Status status = Status.NONE;
		if (cacheService != null) status = cacheService.getStatus(fileUri);
		if (status == Status.NONE) status = defaultStatus;

		return status;
	}

	private void setStatus(String fileUri, Status defaultStatus)
	{
		setStatusText(getCacheStatus(fileUri, defaultStatus));
	}

	/**
	 * Switches the buttons area's click listener together with the icons, so a tap on the area
	 * pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ?  View.VISIBLE : View.GONE);
	}

	/**
	 * Sends the play intent, then binds if needed. When already bound no new onServiceConnected
	 * will arrive, so the bar is set up directly.
	 */
	private void startAndBindService(Intent playIntent)
	{
		startService(playIntent);
		if (!serviceBound)
		{
			bindRequested = true;
			// Setting bindRequested here makes onStop unbind this connection too.
			bindService(playIntent , audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Marks the cache entry PAUSED before sending PAUSE, and only when the service is on this
	 * track.
	 */
	private void pausePlayback()
	{
		boolean isActiveTrack = false;
		if (audioService != null)
			if (playlist != null)
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				if (audioService.trackIndex == trackIndex)
				{
					isActiveTrack = true;
				}
		if (isActiveTrack)
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), Status.PAUSED);
			final Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PAUSE",
											 null,
											 getApplicationContext(),
											 AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Starts the episode at trackIndex. Local and live items play directly, and a cached remote
	 * file plays its local copy. An uncached remote file streams in STREAM mode and is downloaded
	 * with autoplay in other modes. A bound service first receives this playlist, so the PLAY
	 * intent's index refers to it.
	 */
	private void playEpisode(PlayMode playMode)
	{
		if (playlist != null)
			if (playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				if (currentItem.isLocal() || currentItem.isLiveStream())
				{
					final Intent playIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY",
					null,
					getApplicationContext(),
					AudioService.class);
					playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
					// The bar's position becomes SEEK_TO and is also stored in the cache, so
					// playback resumes where the bar shows.
					final int seekPos = getSeekProgress();
					playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", seekPos);
					if (cacheService != null)
						cacheService.setProgress(currentItem.uri, seekPos);
					setStatusText(Status.PLAYING);
					startAndBindService(playIntent);
				}
				else if (!currentItem.isCached() && currentItem.isRemote())
				{
					if (cacheService != null)
					{
						if (cacheService.isAvailable(currentItem.uri))
						{
							// Playback the local copy of the downloaded file.
							final Intent playIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
							playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
							final int seekPos = getSeekProgress();
							playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", seekPos);
							cacheService.setProgress(currentItem.uri, seekPos);
							Status status = Status.PLAYING;
							if (audioService != null)
							{
								if (isCurrentFile(audioService.getCurrentItem().uri))
								{
									if (audioService.isPlayingLocally())
										status = Status.STREAMING;
								}
							}
							setStatusText(status);
							startAndBindService(playIntent);

						}
						else if (playMode == PlayMode.STREAM)
						{
							// Does not exist in cache, playback stream file.
							final Intent playIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
							playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
							final int seekPos = getSeekProgress();
							playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", seekPos);
							cacheService.setProgress(currentItem.uri, seekPos);
							Status status = Status.STREAMING;
							if (audioService != null)
							{
								if (isCurrentFile(audioService.getCurrentItem().uri))
								{
									if (audioService.isStreaming())
										status = Status.PLAYING;
								}
							}
							setStatusText(status);
							startAndBindService(playIntent);

						}
						else if (canDownload(currentItem.uri))
						{
							final String fromUri = currentItem.uri;
							if (fromUri != null && fromUri.length() > 0)
							{
								if (StorageChecker.hasStorage())
								{
									cacheService.setProgress(currentItem.uri, getSeekProgress());
									// downloadAutoplay returns false when the download could not
									// be started; only a toast reports this.
									boolean downloading = cacheService.downloadAutoplay(fromUri, true);
									if (!downloading)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Fills the header and the controls for the item at the given index and makes it the shown
	 * track. Nothing changes if there is no playlist or the index has no item. It then refreshes
	 * cache status, progress, duration, menus and the playback state, in that order.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			final AudioItem info = playlist.getItem(trackIndex);
			if (info != null)
			{
				// Record current track info
				this.trackIndex = trackIndex;

				final String title = info.title;
				final String description = info.description;
				String date = "";

				// A date that parses is shown relative to now in abbreviated form. A date that
				// cannot be parsed is shown as the raw pubDate text, and an empty one hides the
				// date view.
				if (info.pubDate != null && info.pubDate.length() > 0)
				{
					final Date dateTime = DateParser.parse(info.pubDate);
					final Date currentDate = new Date();
					if (dateTime != null)
					{
						date = DateUtils.getRelativeTimeSpanString(dateTime.getTime(),
								currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = info.pubDate;
					}
				}
				{
					TextView view = (TextView)findViewById(R.id.title_text);
					if (view != null) view.setText(title);
				}
				{
					final TextView trackTextView = (TextView)findViewById(R.id.track_text);
					if (this.trackIndex == -1 || playlist == null)
					{
						if (trackTextView != null)
							trackTextView.setVisibility(View.GONE);
					}
					else
					{
						// Track numbers start at 1 for the user: index 0 in a 12-item playlist is
						// passed to x_of_y as 1 and 12.
						final String trackNumber= getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
						if (trackTextView != null)
						{
							trackTextView.setText(trackNumber);
							trackTextView.setVisibility(View.VISIBLE);
						}
					}
				}

				{
					final TextView dateView = (TextView)findViewById(R.id.date_text);
					if (date != null && date.length() > 0)
					{
						if (dateView != null)
						{
							dateView.setText(date);
							dateView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dateView != null)
							dateView.setVisibility(View.GONE);
					}
				}
				{
					final TextView descriptionView = (TextView)findViewById(R.id.description_text);
					if (descriptionView != null)
					{
						// A null description shows the no_description text; an empty one is shown
						// as it is.
						final String desc = (description != null ?
											 description :
											 getString(R.string.no_description));
						descriptionView.setText(desc);
					}
				}
				{
					final TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
					final View artistUnderlineView = findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)findViewById(R.id.artist_text);
					// Episodes carry no artist text, so the artist line stays hidden.
					final String artist = "";
					if (artist.length() > 0)
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistUnderlineView != null) artistUnderlineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(artist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistUnderlineView != null) artistUnderlineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(info.uri);
				// The download bar stays visible only while the new track is downloading, so a bar
				// left from the previous track is hidden.
				if (isDownloading(info.uri) != true) hideDownloadProgress();
				restoreSavedProgress(info.uri);
				int duration = info.duration;
				// The duration is multiplied by 1000 for the bar maximum. For example, 90 gives a
				// maximum of 90000, and the total time text comes from formatDuration(90). A
				// duration of 0 or less leaves the maximum and the total text unchanged.
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(duration * 1000);
					}
				}

				updateGotoItemVisibility();
				updateMenuItemVisibility();
				// Runs last, so a live service state replaces the cache status set just above.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceIds.getListName(this, listId)).append(")");
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
	 * never matches that value.
	 */
	private String getCurrentFileUri()
	{
		String result = "";
		if (playlist != null)
		{
			final AudioItem info = playlist.getItem(trackIndex);
			if (info != null)
			{
				result = info.uri;
			}
		}
		return result;
	}

	private void updateCacheStatus(String fromUri)
	{
		if (cacheService != null)
		{
			setStatusText(cacheService.getStatus(fromUri));
		}
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its own label.
	 */
	private void setStatusText(Status status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status == Status.STOPPED || status == Status.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items. The menu is invalidated only when an
	 * item's visibility actually changed, so frequent broadcasts such as download progress do not
	 * rebuild it each time.
	 */
	private void updateMenuItemVisibility()
	{
        boolean doUpdate = false;

        if (cacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadAllowed = false;
            if (currentItem != null) downloadAllowed = currentItem.isRemote();
            // A download is allowed only for remote items that are not yet available in the cache.
            if (downloadAllowed) downloadAllowed = !cacheService.isAvailable(fileUri);

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean isWanted = (downloadAllowed && canDownload(fileUri));
                if (isVisible != isWanted)
                {
                    downloadItem.setVisible(isWanted);
                    doUpdate = true;
                }
            }
			if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel is offered only while the cache status is DOWNLOADING.
                boolean isWanted = (downloadAllowed && isDownloading(fileUri));
                if (isVisible != isWanted)
                {
                    cancelDownloadItem.setVisible(isWanted);
                    doUpdate = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean isWanted = cacheService.isAvailable(getCurrentFileUri());
                if (isVisible != isWanted)
                {
                    deleteItem.setVisible(isWanted);
                    doUpdate = true;
                }
            }
		}
		else
		{
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                doUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                doUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                doUpdate = true;
            }
		}
        if (doUpdate) supportInvalidateOptionsMenu();
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The bar shows only while progress is below max. For example, 500 of 1000 is visible, and
	 * 1000 of 1000 hides it.
	 */
	private void setDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows go-to-current when a service is bound, a track is shown, the service plays this
	 * playlist and the playlist's current index differs from the shown track. The menu is
	 * invalidated only when this changes.
	 */
	private void updateGotoItemVisibility()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean wantVisible = (audioService != null &&
			trackIndex != -1 &&
			(this.isPlaylistActive() && !this.isPlayingTrack()));
			if (visible != wantVisible)
			{
				gotoCurrentItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Ends the blinking and shows timeCurrent.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
			// Forces the time visible, because the blinker may have stopped on a tick that hid it.
			if (timeCurrent != null) timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			// Blinking needs timeCurrent to have been looked up already. The view is shown at
			// once, so the blink begins from a visible state.
			if (timeCurrent != null)
			{
				blinker.start();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
