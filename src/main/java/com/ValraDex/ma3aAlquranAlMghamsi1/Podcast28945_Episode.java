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

import java.util.Date;

public class Podcast28945_Episode extends AndromoActivity
{
	// shared
	private static boolean downloadEnabled = true;
	/**
	 * Static, so a single helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	// activity instance values
	int listId = -1;
	private int trackIndex = -1;
	private Playlist playlist;
	private boolean shareEnabled = false;
	private PlayMode playbackMode = PlayMode.STREAM;
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Created with the activity, so the delayed status restore in AudioCacheServiceReceiver runs
	 * on the same thread as the views.
	 */
	private final Handler handler = new Handler();
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private SeekBar seekBar;
	private TextView timeTotalText, timeCurrentText, statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	private View controlsView;

	// service interface
	private boolean audioBindRequested, cacheBindRequested;
	private boolean audioBound, cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean blinkVisible;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean isParentReachable() { return navHelper.isParentReachable(this, "material"); }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28945_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// make local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28945_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) { stub.setVisibility(View.GONE); }
		}

		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) { controlsView = findViewById(R.id.buttons); }
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		
		if (listId == -1) {
			listId = ResourceIds.getIdForName(this, "com.ValraDex.ma3aAlquranAlMghamsi1.Podcast28945");
		}

		// restore previous activity state (if there was one)
		if (savedInstanceState != null)
		{
			// A restored index other than -1 is what onStart reloads. The intent's TRACK_INDEX is
			// read only while this is still -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) { // restore internal state
				loadTrack(trackIndex);
			}
		}

		// restore active playlist and load intent track
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28945_PlaylistManager.getLoadedPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is shown, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar colour is available, so the control and header backgrounds are left
		// as they are.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColor(accentColor);
	}

	// Apply the accent color to the controls inside the music_controls area; -1 takes it from the toolbar theme.
	private void applyThemeColor(int accent)
	{
		// -1 is the "take it from the theme" sentinel. An opaque white passed in as an int
		// (0xFFFFFFFF, which equals -1) is treated as that sentinel. If the theme resolves to 0,
		// the previous accentColor is kept, initially 0xDFFFFFFF.
		if (accent == -1) {
			int theme = ThemeResolver.resolveThemeResource(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int textColor = ThemeResolver.resolveColorResource(this, theme);
				accentColor = ThemeResolver.resolveColorValue(textColor);
			}
		} else {
			accentColor = accent;
		}

		ImageView view;

		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Only the track index is saved; onStart gets the playlist again from
	 * Podcast28945_PlaylistManager.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// make sure we have a playlist
		if (playlist == null) { playlist = Podcast28945_PlaylistManager.getLoadedPlaylist(); }

		if (playlist != null)
		{
			// load track data and update play/pause button
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) { loadTrack(newTrackIndex); }
				}
			}
		}

		// Read on every start so a change made on the preferences screen applies when returning
		// here.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// bind to audio player service
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// Binding does not deliver this START intent to onStartCommand; it only connects.
			// Actual playback is requested later through startAndBindAudio.
			Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// bind to audio cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The service is started before binding so it keeps running after onStop unbinds. A
			// download started through it can then finish with no screen bound.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast28945_cache.dat");
		}

		// create receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, filter); }
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) { broadcastManager.registerReceiver(downloadReceiver, filter); }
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
			if (cacheReceiver != null) { broadcastManager.registerReceiver(cacheReceiver, filter); }
		}

		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// save the cache data if it was loaded
		AudioCacheService.requestSaveCache(this, cacheService);

		// unbind from the audio player service
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			// The requested flags are reset together with the bound flags so the next onStart
			// issues a fresh bind.
			audioBindRequested = false;
			audioService = null;
		}

		// unbind from the cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// detach broadcast receivers
		if (audioReceiver != null) { broadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null; }
		if (downloadReceiver != null) { broadcastManager.unregisterReceiver(downloadReceiver); downloadReceiver = null; }
		if (cacheReceiver != null) { broadcastManager.unregisterReceiver(cacheReceiver); cacheReceiver = null; }

		// clear references
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	// returns the seekBar (if not null) after making sure it is found, or null if there is no seekBar
	private SeekBar getSeekBar()
	{
		if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
		return seekBar;
	}

	// returns the current seekBar position, or 0 if there is no seekBar
	private int getSeekPosition()
	{
		if (getSeekBar() != null) { return seekBar.getProgress(); }
		return 0;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) { return; }
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) { return; }
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem != null && currentItem.isRemote() && !cacheService.isAvailable(getCurrentFileUri())) {
			// remote file that is not in the cache yet: offer download and streaming choices
			if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			if (shouldShowStreamOption(getCurrentFileUri())) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else { // audioService != null
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (cacheService.isAvailable(getCurrentFileUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		// Ids already in the menu are skipped, so the same action is never listed twice however
		// the branches above combine.
		if (menu.findItem(id) == null) { menu.add(0, id, 0, title); }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		PlayMode mode;

		// These ids must match the ones given to addMenuItem in onCreateContextMenu.
		switch (item.getItemId())
		{
			case 15: // Play
				mode = playbackMode;
				startPlayback(mode);
				getActivityTitleForAnalytics();
				return true;
			case 14: // Stream
				mode = PlayMode.STREAM;
				startPlayback(mode);
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause
				if (isPlayingThisTrack()) { pausePlayback(); }
				return true;
			case 17: // Stop
				if (isPlaylistActive()) {
					intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 11: // Download and play
				if (playlist == null) { return true; }
				AudioItem download_and_play_item = playlist.getItem(trackIndex);
				if (download_and_play_item == null) { return true; }
				// Android treats PendingIntents that differ only in extras as the same one. A new
				// request code is taken per request so this play intent stays separate from
				// earlier ones.
				int requestId = RequestCodes.next();
				PendingIntent pendingPlayIntent = Podcast28945.createPendingPlayIntent(this, playlist, trackIndex, download_and_play_item.title, requestId);
				if (cacheService != null) { // use cache service if it was bound
					cacheService.downloadAudio(getCurrentFileUri(), false, true, pendingPlayIntent);
				} else { // if it's not running yet, start and send request that way.
					intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", true);
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY_INTENT", pendingPlayIntent);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				return true;
			case 12: // Download
				if (cacheService != null) { // use cache service if it was bound
					cacheService.downloadAutoplay(getCurrentFileUri(), false);
				} else { // if it's not running yet, start and send request that way.
					intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // Cancel download
				if (cacheService != null) { cacheService.cancelDownload(getCurrentFileUri()); }
				return true;
			case 19: // Delete
				if (cacheService != null) {
					cacheService.deleteAudio(getCurrentFileUri());
				} else { // if it's not running yet, start and send request that way.
					intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case 18: // Rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) { cacheService.setProgress(currentItem.uri, 0); }
					}
					// update seekbar and time.
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// react to menu item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.share:
				String shareTitle = getTitle().toString();
				// Without a playlist, the activity title is shared instead.
				if (playlist != null)
				{
					StringBuilder titleBuffer = new StringBuilder();
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String title = currentItem.title;
						String author = currentItem.author;
						String subtitle = currentItem.subtitle;
						String date = currentItem.pubDate;
						boolean have_author = (author != null && author.length() > 0);
						boolean have_subtitle = (subtitle != null && subtitle.length() > 0);
						boolean have_date = (date != null && date.length() > 0);
						// append title
						titleBuffer.append(title);
						// The parenthesised part lists author, subtitle and date, each only when
						// present. A date that does not parse is left out. For example, title T
						// with author A and subtitle S becomes "T (A, S) U", where U is the item
						// uri.
						if (have_author || have_subtitle || have_date)
						{
							titleBuffer.append(" (");
							if (have_author) { // author present
								titleBuffer.append(author);
								// author+subtitle
								if (have_subtitle) { titleBuffer.append(", ").append(subtitle); }
								// pubDate
								if (have_date) {
									Date pubTime = DateParser.parse(date);
									if (pubTime != null) {
										titleBuffer.append(", ").append(DateUtils.formatDateTime(this, pubTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if (have_subtitle) { // no author, but have subtitle
								// append subtitle instead
								titleBuffer.append(subtitle);
								// pubDate
								if (have_date) {
									Date pubTime = DateParser.parse(date);
									if (pubTime != null) {
										titleBuffer.append(", ").append(DateUtils.formatDateTime(this, pubTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else { // Must have only date
								Date pubTime = DateParser.parse(date);
								if (pubTime != null) {
									titleBuffer.append(DateUtils.formatDateTime(this, pubTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							titleBuffer.append(")");
						}
						// append uri
						titleBuffer.append(" ").append(currentItem.uri);
					}
					// With no item at trackIndex the buffer stays empty, so an empty title is
					// shared.
					shareTitle = titleBuffer.toString();
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
				// break rather than return, so the share intent is started by startActivity after
				// the switch.
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) { cacheService.setProgress(currentItem.uri, 0); }
					}
					// update seekbar and time.
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;
			case R.id.download:
				if (cacheService != null) { // use cache service if it was bound
					cacheService.downloadAutoplay(getCurrentFileUri(), false);
				} else { // if it's not running yet, start and send request that way.
					intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) { cacheService.cancelDownload(getCurrentFileUri()); }
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteAudio(getCurrentFileUri());
				} else { // if it's not running yet, start and send request that way.
					intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				int messageId = 0;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	// enable/disable menu items when the menu pops up
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputed each time the menu opens because it depends on what the player is doing right
		// now.
		if (gotoCurrentItem != null) { // show jump-to-current-track if the player uses this playlist and is on another track
			if (playlist != null && audioService != null) {
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(same_playlist && current != -1 && current != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download actions need both the cache service and a playlist; without them all three
		// items are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean remote = currentItem != null && currentItem.isRemote() && !cacheService.isAvailable(fileUri);
			if (downloadItem != null) { downloadItem.setVisible(remote && canStartDownload(fileUri)); }
			if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(fileUri)); }
			if (deleteItem != null) { deleteItem.setVisible(cacheService.isAvailable(getCurrentFileUri())); }
		} else {
			if (downloadItem != null) { downloadItem.setVisible(false); }
			if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
			if (deleteItem != null) { deleteItem.setVisible(false); }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Later getIntent calls in onStart read TRACK_INDEX from this newer intent.
			setIntent(intent); // update the intent which is returned when getIntent() is called
			Playlist newPlaylist = Podcast28945_PlaylistManager.getLoadedPlaylist(); // pick up the currently loaded playlist
			// When the manager has no loaded playlist, the current one is kept. An index of -1
			// leaves the shown track unchanged.
			if (newPlaylist != null) { playlist = newPlaylist; }
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1); // load new track index from intent
			if (newTrackIndex != -1) { loadTrack(newTrackIndex); }
		}
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default handling so the activity closes even when the base
		// class would only navigate.
		finish();
		super.onBackPressed();
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) { pausePlayback(); }
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// update button state
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (controlsView == null) { controlsView = findViewById(R.id.buttons); }

		if (controlsView != null) { controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener); }
		if (playButton != null) { playButton.setVisibility(playing ? View.GONE : View.VISIBLE); }
		if (pauseButton != null) { pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE); }
	}

	// start playback of the currently loaded track
	// to be called in response to tapping play button or item long-press menu
	private void startPlayback(PlayMode mode)
	{
		// Nothing happens without a playlist or with an index outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) { return; }

		// hand the loaded playlist to the player
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) { return; }

		Intent intent;
		int position;
		// Assets and local files are played directly and never go through the cache service.
		if (item.isAsset() || item.isLocalFile())
		{
			// local items are played directly
			intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
			position = getSeekPosition();
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", position);
			// The seekbar position is stored as the saved progress, so it is also the start point
			// of this PLAY request.
			if (cacheService != null) { cacheService.setProgress(item.uri, position); }
			updateStatusText(CacheItem.Status.PLAYING);
			startAndBindAudio(intent);
			return;
		}

		// Live streams and other non-remote items stop here; only remote files go on to cache,
		// stream or download.
		if (item.isLiveStream() || !item.isRemote()) { return; }

		// Every remote path below uses the cache service, so it must be bound.
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (cacheService.isAvailable(item.uri))
		{
			// already in the cache: play the cached file
			intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
			position = getSeekPosition();
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
			startAndBindAudio(intent);
			return;
		}

		// In stream mode a remote file that is not cached is played straight from its uri.
		if (mode == PlayMode.STREAM)
		{
			intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
			position = getSeekPosition();
			intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
					? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
			startAndBindAudio(intent);
			return;
		}

		// otherwise download first and play when done
		if (canStartDownload(item.uri))
		{
			String fileUri = item.uri;
			if (fileUri != null && fileUri.length() > 0) {
				if (StorageChecker.hasStorage()) {
					cacheService.setProgress(item.uri, getSeekPosition());
					// downloadAutoplay returns false when the request was not accepted; the user
					// is told by toast.
					if (!cacheService.downloadAutoplay(fileUri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	// Method to update the controls and status text to match the playback state of the service.
	private void syncWithService()
	{
		// With no bound player there is nothing to mirror; the controls keep their current state.
		if (audioService == null) { return; }
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.State state = audioService.getState();
		if (state == AudioService.State.Playing) {
			setupSeekBar();
			stopBlinking();
			updateStatusText(chooseCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING));
		} else if (state == AudioService.State.Paused) {
			startBlinking();
			updateStatusText(CacheItem.Status.PAUSED);
		} else if (state == AudioService.State.Stopped) {
			resetSeekBar();
			stopBlinking();
			// chooseCacheStatus prefers the cache's own status over STOPPED, so a downloaded file
			// still shows as downloaded when stopped.
			updateStatusText(chooseCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED));
		} else if (state == AudioService.State.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote() && !(cacheService != null && cacheService.isAvailable(currentItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	// Method to choose between user-intended status and cache status, if there is one.
	private CacheItem.Status chooseCacheStatus(String fileUri, CacheItem.Status userIntent)
	{
		CacheItem.Status result = CacheItem.Status.NONE;
		if (cacheService != null) {
			result = cacheService.getStatus(fileUri);
		}
		// NONE from the cache, or no cache service at all, falls back to the status the caller
		// intended.
		result = (result != CacheItem.Status.NONE ? result : userIntent);
		return result;
	}

	// Method to check if the current file is the one being referred to.
	private boolean isCurrentFile(String fileUri)
	{
		// Null and empty uris never count as the current file. This matters because
		// getCurrentFileUri returns an empty string when no track is loaded.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	// Method to check if the loaded playlist is equal to the one the player is using.
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Method to check if the loaded playlist is equal to the one the player is using and has the same track index.
	private boolean isPlayingThisTrack()
	{
		// Both the playlist and the track index must match the player; the same playlist on
		// another track does not count.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	// Method to check if the shown track is the playlist's current track. This is used to determine if the "go to current track" option must be hidden.
	private boolean isOnCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	// Method to Load a track into the UI.
	private void loadTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null)
			{
				// load data from item
				trackIndex = newTrackIndex;
				String title = item.title;
				String description = item.description;
				String artist = "";
				String date = "";
				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					Date pubTime = DateParser.parse(item.pubDate);
					Date now = new Date();
					// A parsed date is shown relative to now, abbreviated and to the minute. A
					// date that does not parse is shown as its raw text.
					if (pubTime != null) {
						// append relative time
						date = DateUtils.getRelativeTimeSpanString(pubTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.pubDate;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) { textView.setText(title); }

				// Set up track X of Y
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is zero-based, so index 0 in a list of 5 shows as "1 of 5".
					String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				textView = (TextView) findViewById(R.id.description_text);
				// A null description shows a placeholder text; an empty one shows as empty.
				if (textView != null) { textView.setText(description == null ? getString(R.string.no_description) : description); }

				TextView artistLabelView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistContentView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistLabelView != null) { artistLabelView.setVisibility(View.VISIBLE); }
					if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
					if (artistContentView != null) { artistContentView.setText(artist); artistContentView.setVisibility(View.VISIBLE); }
				} else {
					if (artistLabelView != null) { artistLabelView.setVisibility(View.GONE); }
					if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
					if (artistContentView != null) { artistContentView.setVisibility(View.GONE); }
				}

				// update cache status
				refreshStatus(item.uri);
				// The download bar is hidden unless this file is downloading right now; the
				// progress broadcasts show it again.
				if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING) {
					hideDownloadProgress();
				}

				// restore progress
				restoreProgress(item.uri);

				// get the seekbar and timers and set them up
				if (item.duration > 0)
				{
					setTimeTotal(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) { seekBar.setMax(item.duration * 1000); }
				}

				// update current-track menu option
				updateGotoCurrentVisibility();
				updateMenuItems();

				// sync UI with audio playback state
				syncWithService();

				getActivityTitleForAnalytics();
				StringBuilder analyticsPageview = new StringBuilder("Podcast (");
				analyticsPageview.append(ResourceIds.getListName(this, listId)).append(")");
			}
		}
	}

	// Method to reset the seekbar and time indicators in the player. Used when active player is a different instance and stopped.
	private void resetSeekBar()
	{
		if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
		if (seekBar != null) { seekBar.setProgress(0); }
		setTimeCurrent("0:00");
	}

	// Method to get the current time position from the service and update seekbar and time indicators.
	private void setupSeekBar()
	{
		// obtain a reference to the track progress bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean sameService = false; // service has same track as selected item
			if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) // check the playlist first
			{
				sameService = (audioService.trackIndex == trackIndex); // then by track index
			}

			// configure progress bar (if service is active and it is on the requested item)
			if (audioService.isPrepared() && sameService) // get from service
			{
				// update the progress bar maximum value to match duration of track
				seekBar.setMax(audioService.getDuration());

				// get current playback position from the service and update the progress bar
				int position = audioService.getPosition();
				// Zero or negative positions display as 0:00.
				if (position > 0)
				{
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.formatPosition(position));
				}
				else
				{
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}

				int duration = audioService.getDuration();
				setTimeTotal(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");

				// now animate the progress bar as long as the track continues playing
				if (audioService.isPlaying())
				{
					// update progress bar via postDelayed
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else // get cached position if service is on another item
			{
				AudioItem currentItem = null;
				if (playlist != null) { currentItem = playlist.getItem(trackIndex); }
				if (cacheService != null && currentItem != null)
				{
					int position = cacheService.getProgress(currentItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatPosition(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// configure a listener to keep the audio service and time display in sync with the the seekbar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStopTrackingTouch(SeekBar sb) {}
				public void onStartTrackingTouch(SeekBar sb) {}
				public void onProgressChanged(SeekBar sb, int progress, boolean changedByUser)
				{
					if (changedByUser && audioService != null)
					{
						// only seek if service has same track, otherwise just store the cache position
						boolean sameService = false; // service has same track as selected item
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) // check the playlist first
						{
							sameService = (audioService.trackIndex == trackIndex); // then by track index
						}
						// The player seeks only when it is on this same playlist and track index.
						// Otherwise the new position is just shown and stored in the cache, so a
						// later play of this track starts there.
						if (sameService) { audioService.seekTo(progress); }
						setTimeCurrent(TimeFormatter.formatPosition(progress));
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// set button to Pause state if playing track
			updatePlayPauseButtons(audioService.isPlaying() && sameService);
		}
	}

	// update progress bar and time tracker with current playback time
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates only while the player is playing or paused; any other state ends the loop.
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				// check if service has same track as selected item
				boolean sameService = false;
				if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) // check the playlist first
				{
					sameService = (audioService.trackIndex == trackIndex); // then by track index
				}

				if (sameService)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatPosition(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}

				// keep updating as long as we're playing
				if (audioService.isPlaying()) { seekBar.postDelayed(this, 1000); }
			}
		}
	};

	// start the service and bind to it if not bound yet, because service may be running even if activity is not bound
	private void startAndBindAudio(Intent intent)
	{
		// start the service
		startService(intent);

		// bind to AudioService
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	// defines callbacks for service binding, passed to bindService()
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// we've bound to the AudioService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			// When the binder no longer holds the service, nothing is marked bound and the screen
			// stays unsynced.
			if (audioService == null) { return; }

			audioBound = true;

			// make sure the seek bar is set up
			setupSeekBar();

			// update settings to match service
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) // replace old playlist if there is one
				{
					// Adopt the service's own playlist object when it is the same list. The
					// current index and state read later then come from what the player is
					// actually using.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						// Our playlist replaces a different service playlist only when that one is
						// not preparing, playing or paused. Opening this screen therefore never
						// interrupts playback of another list.
						if (!(servicePlaylist.state == AudioService.State.Preparing ||
								servicePlaylist.state == AudioService.State.Playing ||
								servicePlaylist.state == AudioService.State.Paused)) // only reset if not playing
						{
							// hand our playlist to the service
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// hand our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go-to-current item depends on the player's playlist, which is only known
				// now.
				supportInvalidateOptionsMenu();

				// blink the current time if this track is paused
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.State.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			}
			else
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// Player type 2 is the value this activity writes into every PLAY intent and into
				// audioService.playerType. Only playback started with that value is adopted here.
				if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Take over the service playlist only when it was created for this activity.
					// The check is an exact class name match or a name containing the stored
					// fragment. Otherwise the screen stays empty rather than showing another
					// list's track.
					String callingActivity = Podcast28945_Episode.this.getClass().getName();
					if (callingActivity.equals(newPlaylist.className) || callingActivity.contains(newPlaylist.classNameFragment))
					{
						// take over the playlist of the service
						playlist = newPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
			audioService = null;
		}
	};

	// callback for cache service bind request
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// we've bound to the AudioCacheService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// switch to the audio cache and merge the podcast cache file into it
				cacheService.switchCache("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast28945_cache.dat");

				// refresh status, progress and menu of the loaded track
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);
						// Cached progress is applied only when the player is not on this track;
						// otherwise the player's own position wins.
						boolean playing = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex);
						if (!playing) { // item is not playing
							restoreProgress(item.uri);
						}
					}

					// need to refresh menu because the menu relies on whether or not the file exists in cache.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	// request pause from the audio service
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// Pause is sent only when the player is on this playlist and track; a tap while
			// another track plays does nothing.
			boolean sameService = false;
			if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) // check the playlist first
				sameService = (audioService.trackIndex == trackIndex); // then by track index
			if (sameService)
			{
				// PAUSED is stored in the cache before the PAUSE request is sent.
				if (cacheService != null) { cacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED); }
				Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	// hide download progress indicator (if any loaded)
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) { downloadProgress = (ProgressBar) findViewById(R.id.download_progress); }
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// reload progress from cache to seekbar
	private void restoreProgress(String fileUri)
	{
		// update progress from cache
		if (cacheService != null)
		{
			int position = cacheService.getProgress(fileUri);
			// A stored position of 0 or below leaves the seekbar untouched.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormatter.formatPosition(position));
			}
		}
	}

	// Method to check whether the stream option should be offered for the file
	private boolean shouldShowStreamOption(String fileUri)
	{
		if (cacheService != null)
		{
			CacheItem.Status cacheStatus = cacheService.getStatus(fileUri);
			return (cacheStatus != CacheItem.Status.STREAMING && cacheStatus != CacheItem.Status.DOWNLOADING &&
					cacheStatus != CacheItem.Status.DOWNLOADED && cacheStatus != CacheItem.Status.PLAYING &&
					cacheStatus != CacheItem.Status.PAUSED);
		}
		// Without a cache service the stream option is always offered.
		return true;
	}

	// Method to check if the file is queued or downloading
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (cacheService == null) { return false; }
		CacheItem.Status cacheStatus = cacheService.getStatus(fileUri);
		return (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING);
	}

	// Method to check if the file is downloading
	private boolean isDownloading(String fileUri)
	{
		if (cacheService == null) { return false; }
		return (cacheService.getStatus(fileUri) == CacheItem.Status.DOWNLOADING);
	}

	// Method to check if a download of the file can be started
	private boolean canStartDownload(String fileUri)
	{
		// Without a cache service no download can be offered.
		if (cacheService == null) { return false; }
		CacheItem.Status cacheStatus = cacheService.getStatus(fileUri);
		return (cacheStatus != CacheItem.Status.QUEUED && cacheStatus != CacheItem.Status.DOWNLOADING &&
				cacheStatus != CacheItem.Status.DOWNLOADED && cacheStatus != CacheItem.Status.PLAYING);
	}

	// Method to show the go-to-current-track option only if the player uses this playlist and another track is shown.
	private void updateGotoCurrentVisibility()
	{
		if (gotoCurrentItem != null) {
			boolean on = gotoCurrentItem.isVisible();
			boolean shouldBeOn = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack());
			// Visibility is changed, and the menu invalidated, only when it actually differs. This
			// avoids redrawing the menu on every track load and state broadcast.
			if (on != shouldBeOn) {
				gotoCurrentItem.setVisible(shouldBeOn);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Method to show/hide the download, cancel download and delete menu items.
	private void updateMenuItems()
	{
		boolean updated = false;
		if (cacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean remote = currentItem != null && currentItem.isRemote() && !cacheService.isAvailable(fileUri);
			if (downloadItem != null) {
				boolean on = downloadItem.isVisible();
				boolean shouldBeOn = (remote && canStartDownload(fileUri));
				if (on != shouldBeOn) {
					downloadItem.setVisible(shouldBeOn);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean on = cancelDownloadItem.isVisible();
				boolean shouldBeOn = (remote && isDownloading(fileUri));
				if (on != shouldBeOn) {
					cancelDownloadItem.setVisible(shouldBeOn);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean on = deleteItem.isVisible();
				boolean shouldBeOn = cacheService.isAvailable(getCurrentFileUri());
				if (on != shouldBeOn) {
					deleteItem.setVisible(shouldBeOn);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		// The menu is rebuilt only when at least one item changed visibility.
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}

	// set status text
	private void setStatusMessage(String message)
	{
		if (statusText == null) { statusText = (TextView) findViewById(R.id.status_text); }
		if (statusText != null) { statusText.setText(message); }
	}

	// refresh the status text for the specified file using the cache service
	private void refreshStatus(String fileUri)
	{
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(fileUri);
			updateStatusText(status);
		}
	}

	// update status text with the label of the status
	private void updateStatusText(CacheItem.Status status)
	{
		if (statusText == null) { statusText = (TextView) findViewById(R.id.status_text); }
		if (statusText != null) {
			// STOPPED and READY show as a blank status line instead of a label.
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	// get cache status for current file
	private CacheItem.Status getCacheStatus(String fileUri)
	{
		CacheItem.Status status = CacheItem.Status.NONE;
		if (cacheService != null) { status = cacheService.getStatus(fileUri); }
		return status;
	}

	// blinks the current time text
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentText == null) { }
			else {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// ends the blinking and shows the current time text
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	// starts blinking the current time text
	private void startBlinking()
	{
		if (blinker != null) { blinker.start(); }
	}

	// sets the time in the current time box
	private void setTimeCurrent(String displayTime)
	{
		if (timeCurrentText == null) { timeCurrentText = (TextView) findViewById(R.id.time_current); }
		if (timeCurrentText != null) { timeCurrentText.setText(displayTime); }
	}

	// sets the time duration in the total time box
	private void setTimeTotal(String displayTime)
	{
		if (timeTotalText == null) { timeTotalText = (TextView) findViewById(R.id.time_total); }
		if (timeTotalText != null) { timeTotalText.setText(displayTime); }
	}

	// get the file location of the current track
	private String getCurrentFileUri()
	{
		// An empty string, not null, is returned when there is no playlist or no item at
		// trackIndex. The receivers' length checks then never match it.
		String result = "";
		if (playlist != null)
		{
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null)
			{
				result = currentTrack.uri;
			}
		}
		
		return result;
	}

	// BroadcastReceiver for playback state, position, track changes and errors
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.STATE_CHANGED".equals(action))
			{
				String audioState = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.STATE");
				int service_player_type = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 0);
				// make sure the playback engine is for the Podcast playlist, that it is loaded
				// and displays the same file loaded into the Podcast activity, then determine the playback state.
				AudioItem current_item = intent.getParcelableExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.CURRENT_ITEM");
				// React only when the broadcast comes from player type 2 and carries the item that
				// is the playlist's current one. The shown track must also be that current index.
				// Any other playback resets this screen to the not-playing look in the else
				// branch.
				if (service_player_type == 2 && playlist != null && current_item != null &&
						playlist.getCurrentIndex() == trackIndex && current_item.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must be the exact name of a State constant. Enum
					// valueOf throws on any other string, including null.
					AudioService.State state = AudioService.State.valueOf(audioState);
					updatePlayPauseButtons(state == AudioService.State.Playing);
					if (state == AudioService.State.Playing)
					{
						setupSeekBar();
						stopBlinking();
						updateStatusText(chooseCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING));
					}
					else
					{
						if (state == AudioService.State.Paused)
						{
							startBlinking();
							updateStatusText(CacheItem.Status.PAUSED);
						}
						else if (state == AudioService.State.Stopped)
						{
							resetSeekBar();
							stopBlinking();
							updateStatusText(chooseCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED));
						}
						else if (state == AudioService.State.Preparing)
						{
							stopBlinking();
							if (playlist != null) {
								AudioItem currentItem = playlist.getItem(trackIndex);
								if (currentItem != null && currentItem.isRemote() && !(cacheService != null && cacheService.isAvailable(currentItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-current item is re-evaluated only when playback enters Playing.
					if (AudioService.State.valueOf(audioState) == AudioService.State.Playing)
					{
						updateGotoCurrentVisibility();
					}
				}
				else
				{
					// The player is on another list or track, so this screen is shown as stopped.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatPosition(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileUri, position);
					}
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", -1);
				// only load the track if it is not already shown
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.broadcast.ERROR".equals(action))
			{
				// Playback errors are shown only while bound to the player.
				if (audioService != null) { updateStatusText(CacheItem.Status.ERROR); }
			}
		}
	}

	// BroadcastReceiver for download progress, cancellation and errors
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					long downloadPosition = intent.getLongExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PROGRESS_BYTES", 0);
					long downloadSize = intent.getLongExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the bytes received so far
					// are shown, without a bar.
					if (downloadSize > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context,
								downloadPosition, downloadSize,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressValue(downloadPosition);
						int max = TimeFormatter.toProgressValue(downloadSize);
						if (downloadProgress == null) { downloadProgress = (ProgressBar) findViewById(R.id.download_progress); }
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the maximum.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, downloadPosition, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// mark as cancelled
					updateStatusText(CacheItem.Status.CANCELLED);

					// hide download progress indicator
					hideDownloadProgress();

					// update menu items
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.Status.ERROR);
					}
					// hide download progress indicator
					hideDownloadProgress();

					// update menu items
					updateMenuItems();
				}
			}
		}
	}

	// BroadcastReceiver for cache events
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// hide download progress indicator
					hideDownloadProgress();

					// update menu items
					updateMenuItems();

					updateStatusText(CacheItem.Status.DOWNLOADED);

					// store the downloaded status, together with the current position if there is one
					if (cacheService != null && playlist != null) {
						// -1 marks "no player bound, or one on another track". In that case only the
						// DOWNLOADED status is stored, without a position.
						int seekPosition = -1;
						if (isPlayingThisTrack()) { seekPosition = audioService.getPosition(); }
						if (seekPosition != -1) { cacheService.setProgressAndStatus(fileUri, seekPosition, CacheItem.Status.DOWNLOADED); }
						else { cacheService.setStatus(fileUri, CacheItem.Status.DOWNLOADED); }
					}
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.LOADED".equals(action))
			{
				// new cache file loaded, might be the one in use
				String cacheFile = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILENAME");
				if (cacheFile != null)
				{
					// These names must match the cache files switched to and merged in onStart and
					// in cacheConnection.
					if (cacheFile.equals("audio_cache.dat") ||
							cacheFile.equals("Podcast28945_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4.5 seconds. The status then returns to
					// whatever the player or the cache reports, and the menu is refreshed.
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.Status.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.Status.PAUSED);
									} else {
										if (cacheService != null) {
											updateStatusText(cacheService.getStatus(getCurrentFileUri()));
										}
									}
								} else {
									if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentFileUri()));
									}
								}
								// the menu relies on whether or not the file exists in cache.
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast28945_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// mark as cancelled
					updateStatusText(CacheItem.Status.CANCELLED);

					// update menu items
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.Status.ERROR);
					}
					// update menu items
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.ma3aAlquranAlMghamsi1.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					String statusName = intent.getStringExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.STATUS");
					if (statusName != null)
					{
						// The STATUS extra must name a CacheItem.Status constant exactly, or
						// valueOf throws.
						CacheItem.Status status = CacheItem.Status.valueOf(statusName);
						updateStatusText(status);

						updateMenuItems();
					}
				}
			}
		}
	}
}
