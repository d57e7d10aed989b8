package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's list screen: its episodes by title from Podcast14136_PlaylistManager, a tap opening
 * the episode, and track info on a long-press.
 */
public class Podcast14136 extends AndromoActivity
{
	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackNote, trackUrl;
	/**
	 * Set once every track field is assigned; dialog 2 is built only then.
	 */
	boolean ready;
	private String trackInfo;

	private static final String PLAYLIST_FILENAME = "Podcast14136_playlist.dat";
	private Playlist playlist;
	private ListView episodeList;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistReceiver playlistReceiver;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.podcast_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast14136_activity_title);

		episodeList = (ListView)findViewById(R.id.episode_list);
		episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Intent intent = new Intent(Podcast14136.this, Podcast14136_Episode.class);
				intent.putExtra("TRACK_INDEX", position);
				startActivity(intent);
			}
		});
		registerForContextMenu(episodeList);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(Podcast14136_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Podcast14136_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Podcast14136_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// The manager keeps the playlist it loaded or expanded; the saved file is asked for only
		// when it has none.
		if (playlist == null)
		{
			playlist = Podcast14136_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) showEpisodes();
			else startService(Podcast14136_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistReceiver != null) { localBroadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, R.string.track_info);
	}

	/**
	 * Track info: dialog 3 shows while the item is resolved and read; a failed resolve ends in the
	 * toast of TrackInfoFailed and the message TrackResolveCallback kept.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != 1 || playlist == null) return super.onContextItemSelected(item);

		final AudioItem audioItem = playlist.getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
		if (audioItem != null)
		{
			errorMessage = null;
			showDialog(3);
			TrackResolver.resolve(audioItem.uri, new TrackResolveCallback(this, audioItem), new Runnable()
			{
				@Override
				public final void run()
				{
					new TrackInfoFailed(Podcast14136.this).run();
					if (errorMessage != null) Toast.makeText(Podcast14136.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			if (!ready) return null;
			return new AlertDialog.Builder(this)
					.setTitle(trackTitle)
					.setMessage(trackInfo)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.track_info_working));
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	private void showEpisodes()
	{
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) titles.add(playlist.getItem(i).title);
		episodeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * When nothing was saved yet, the playlist is built from the resources, expanded and saved, so
	 * the next start loads the file.
	 */
	public class PlaylistReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (Podcast14136_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				final Playlist source = new Playlist("14136", getString(R.string.Podcast14136_activity_title));
				source.folderPath = getString(R.string.Podcast14136_folder_path);
				source.filePrefix = getString(R.string.Podcast14136_file_prefix);
				source.fileExtension = getString(R.string.Podcast14136_file_extension);
				source.mediaType = getString(R.string.Podcast14136_media_type);
				Podcast14136_PlaylistManager.setCurrentPlaylist(source);

				final Intent expandIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.Podcast14136.PlaylistManager.action.EXPAND",
				null,
				Podcast14136.this,
				Podcast14136_PlaylistManager.class);
				expandIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14136_files);
				expandIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14136_titles);
				expandIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14136_descriptions);
				expandIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14136_track_types);
				expandIntent.putExtra(Podcast14136_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expandIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expandIntent);
			}
			else
			{
				playlist = Podcast14136_PlaylistManager.getCurrentPlaylist();
				// The manager hands AudioService the playlist as it was before expanding.
				if (Podcast14136_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
					AudioService.setPlaylist(playlist);
				showEpisodes();
			}
		}
	}

	/**
	 * Sent when a download with autoplay finishes: AudioService plays the track of its playlist.
	 */
	static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		final Intent playIntent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY",
		null,
		context,
		AudioService.class);
		playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
		return PendingIntent.getService(context, requestCode, playIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Reads the resolved track's info on a worker thread and hands it to TrackInfoReceived on the
	 * main thread; a live stream has nothing to read (LiveStreamInfo), and a track that can't be
	 * read ends in TrackInfoFailed.
	 */
	static void readTrackInfo(final Podcast14136 podcast, final AudioItem item, final ResolvedTrack track)
	{
		if (item.isLiveStream())
		{
			new LiveStreamInfo(podcast, item).run();
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				try
				{
					final TrackInfo info = track.readInfo();
					podcast.runOnUiThread(new Runnable()
					{
						@Override
						public final void run() { new TrackInfoReceived(podcast, item).onTrackInfo(info); }
					});
				}
				catch (RuntimeException e)
				{
					podcast.runOnUiThread(new TrackInfoFailed(podcast));
				}
			}
		}).start();
	}

	/**
	 * Composes the text dialog 2 shows from the track fields.
	 */
	static void composeTrackInfo(Podcast14136 podcast)
	{
		podcast.trackInfo = podcast.getString(R.string.track_info_text, podcast.trackArtist, podcast.trackAlbum,
				podcast.trackYear, podcast.trackNote, podcast.trackUrl);
	}

	/**
	 * The shown info is out of date while the track fields change.
	 */
	static void invalidateTrackInfo(Podcast14136 podcast)
	{
		podcast.ready = false;
	}

	/**
	 * Drops the dialog of an earlier track, so showDialog(2) builds it from the new text.
	 */
	static void removeTrackInfoDialog(Podcast14136 podcast)
	{
		podcast.removeDialog(2);
	}

	/**
	 * Resolve callback for one audio item. A successful resolve is handed to the owning podcast
	 * together with that item.
	 */
	static final class TrackResolveCallback implements TrackResolver.ResolveListener {
		final Podcast14136 podcast;
		final AudioItem item;

		TrackResolveCallback(Podcast14136 podcast, AudioItem audioitem) {
			this.podcast = podcast;
			item = audioitem;
		}

		@Override
		public final void onResolved(ResolvedTrack track) {
			Podcast14136.readTrackInfo(podcast, item,
					track);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message. Every other error code is dropped without
			// effect.
			if ((code == -3) || (code == -1)) {
				podcast.errorMessage = message;
			}
		}

	}

	static final class TrackInfoReceived implements TrackInfoCallback {
		final Podcast14136 podcast;
		final AudioItem item;

		TrackInfoReceived(Podcast14136 podcast, AudioItem audioitem) {
			this.podcast = podcast;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			podcast.removeDialog(3);
			Podcast14136.invalidateTrackInfo(podcast);
			podcast.trackTitle = item.title;
			// A null info still completes the setup. Artist, album and year become empty strings,
			// never null.
			if (info != null) {
				podcast.trackArtist = info.artist;
				podcast.trackAlbum = info.album;
				podcast.trackYear = info.year;
			} else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";
			}
			podcast.trackNote = "";
			podcast.trackUrl = item.uri;
			Podcast14136.composeTrackInfo(podcast);
			// ready is set only after every track field, including the URL, has been assigned.
			podcast.ready = true;
			Podcast14136.removeTrackInfoDialog(podcast);
			podcast.showDialog(2);
		}

	}

	static final class LiveStreamInfo implements Runnable {
		final Podcast14136 podcast;
		final AudioItem item;

		LiveStreamInfo(Podcast14136 podcast, AudioItem audioitem) {
			this.podcast = podcast;
			item = audioitem;
		}

		@Override
		public final void run() {
			// Path with no track info: only the title and URL come from the item. Unlike the callback,
			// removeTrackInfoDialog runs here before ready is set.
			podcast.removeDialog(3);
			Podcast14136.invalidateTrackInfo(podcast);
			Podcast14136.removeTrackInfoDialog(podcast);
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackNote = "";
			podcast.trackUrl = item.uri;
			Podcast14136.composeTrackInfo(podcast);
			podcast.ready = true;
			podcast.showDialog(2);
		}

	}

	static final class TrackInfoFailed implements Runnable {
		final Podcast14136 podcast;

		TrackInfoFailed(Podcast14136 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			// Failure path: close dialog 3 and show a long toast.
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
