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

public class Podcast28945 extends AndromoActivity
{
	// track info, as the callbacks below set it
	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackNote, trackUrl;
	/**
	 * Set once every track field is assigned; dialog 2 is built only then.
	 */
	boolean ready;
	private String trackInfo;

	// activity instance values
	private static final String PLAYLIST_FILENAME = "Podcast28945_playlist.dat";
	private Playlist playlist;
	private ListView listView;
	private LocalBroadcastManager broadcastManager;
	private PlaylistReceiver playlistReceiver;

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected void setContentView() { setContentView(R.layout.podcast_list); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// make local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28945_activity_title);

		// a tap opens the episode, a long-press offers its track info
		listView = (ListView) findViewById(R.id.episode_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(Podcast28945.this, Podcast28945_Episode.class);
				intent.putExtra("TRACK_INDEX", position);
				startActivity(intent);
			}
		});
		registerForContextMenu(listView);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// create receiver
		if (playlistReceiver == null) {
			String broadcast = Podcast28945_PlaylistManager.getActionPrefix() + "broadcast.";
			IntentFilter filter = new IntentFilter(broadcast + Podcast28945_PlaylistManager.PLAYLIST_LOADED);
			filter.addAction(broadcast + Podcast28945_PlaylistManager.PLAYLIST_NOT_LOADED);
			filter.addAction(broadcast + Podcast28945_PlaylistManager.PLAYLIST_EXPANDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The manager keeps the playlist it loaded or expanded; the saved file is asked for only
		// when it has none.
		if (playlist == null) {
			playlist = Podcast28945_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) { showEpisodes(); }
			else { startService(Podcast28945_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME)); }
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// detach broadcast receiver
		if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, R.string.track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != 1 || playlist == null) { return super.onContextItemSelected(item); }

		// Dialog 3 shows while the item is resolved and read. A failed resolve ends in the toast
		// of TrackInfoFailed and the message TrackResolveCallback kept.
		final AudioItem audioItem = playlist.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (audioItem != null) {
			errorMessage = null;
			showDialog(3);
			TrackResolver.resolve(audioItem.uri, new TrackResolveCallback(this, audioItem), new Runnable()
			{
				@Override
				public final void run()
				{
					new TrackInfoFailed(Podcast28945.this).run();
					if (errorMessage != null) { Toast.makeText(Podcast28945.this, errorMessage, Toast.LENGTH_LONG).show(); }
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
			case 2: // track info
				if (!ready) { return null; }
				return new AlertDialog.Builder(this)
						.setTitle(trackTitle)
						.setMessage(trackInfo)
						.setPositiveButton(android.R.string.ok, null)
						.create();
			case 3: // working
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.track_info_working));
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	// list the episodes by title
	private void showEpisodes()
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) { titles.add(playlist.getItem(i).title); }
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	// BroadcastReceiver for the playlist manager
	public class PlaylistReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String broadcast = Podcast28945_PlaylistManager.getActionPrefix() + "broadcast.";
			if ((broadcast + Podcast28945_PlaylistManager.PLAYLIST_NOT_LOADED).equals(action))
			{
				// Nothing saved yet: the playlist is built from the resources, expanded and saved, so
				// the next start loads the file.
				Playlist source = new Playlist("28945", getString(R.string.Podcast28945_activity_title));
				source.author = getString(R.string.Podcast28945_author);
				source.imageUrl = getString(R.string.Podcast28945_image_url);
				source.description = getString(R.string.Podcast28945_description);
				source.link = getString(R.string.Podcast28945_link);
				Podcast28945_PlaylistManager.setLoadedPlaylist(source);

				Intent expandIntent = new Intent(Podcast28945_PlaylistManager.EXPAND, null, Podcast28945.this, Podcast28945_PlaylistManager.class);
				expandIntent.putExtra(Podcast28945_PlaylistManager.FILES_RES_ID, R.array.Podcast28945_files);
				expandIntent.putExtra(Podcast28945_PlaylistManager.TITLES_RES_ID, R.array.Podcast28945_titles);
				expandIntent.putExtra(Podcast28945_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.Podcast28945_descriptions);
				expandIntent.putExtra(Podcast28945_PlaylistManager.TRACK_TYPES_RES_ID, R.array.Podcast28945_track_types);
				expandIntent.putExtra(Podcast28945_PlaylistManager.FILENAME, PLAYLIST_FILENAME);
				expandIntent.putExtra(Podcast28945_PlaylistManager.SAVE_AFTER_EXPANDING, true);
				startService(expandIntent);
			}
			else
			{
				playlist = Podcast28945_PlaylistManager.getLoadedPlaylist();
				// The manager hands AudioService the playlist as it was before expanding.
				if ((broadcast + Podcast28945_PlaylistManager.PLAYLIST_EXPANDED).equals(action)) { AudioService.setPlaylist(playlist); }
				showEpisodes();
			}
		}
	}

	// The intent sent when a download with autoplay finishes: AudioService plays the track of its playlist.
	static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 2);
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// Reads the resolved track's info on a worker thread and hands it to TrackInfoReceived on the
	// main thread. A live stream has nothing to read (LiveStreamInfo); a track that can't be read
	// ends in TrackInfoFailed.
	static void readTrackInfo(final Podcast28945 podcast, final AudioItem item, final ResolvedTrack track)
	{
		if (item.isLiveStream()) {
			new LiveStreamInfo(podcast, item).run();
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				try {
					final TrackInfo info = track.readInfo();
					podcast.runOnUiThread(new Runnable()
					{
						@Override
						public final void run() { new TrackInfoReceived(podcast, item).onTrackInfo(info); }
					});
				} catch (RuntimeException e) {
					podcast.runOnUiThread(new TrackInfoFailed(podcast));
				}
			}
		}).start();
	}

	// composes the text dialog 2 shows from the track fields
	static void composeTrackInfo(Podcast28945 podcast)
	{
		podcast.trackInfo = podcast.getString(R.string.track_info_text, podcast.trackArtist, podcast.trackAlbum,
				podcast.trackYear, podcast.trackNote, podcast.trackUrl);
	}

	// the shown info is out of date while the track fields change
	static void invalidateTrackInfo(Podcast28945 podcast)
	{
		podcast.ready = false;
	}

	// drops the dialog of an earlier track, so showDialog(2) builds it from the new text
	static void removeTrackInfoDialog(Podcast28945 podcast)
	{
		podcast.removeDialog(2);
	}

	static final class TrackResolveCallback implements TrackResolver.ResolveListener {
		final Podcast28945 podcast;
		final AudioItem item;

		TrackResolveCallback(Podcast28945 podcast, AudioItem audioitem) {
			this.podcast = podcast;
			item = audioitem;
		}

		@Override
		public final void onResolved(ResolvedTrack track) {
			Podcast28945.readTrackInfo(podcast, item,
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
		final Podcast28945 podcast;
		final AudioItem item;

		TrackInfoReceived(Podcast28945 podcast, AudioItem audioitem) {
			this.podcast = podcast;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			podcast.removeDialog(3);
			Podcast28945.invalidateTrackInfo(podcast);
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
			Podcast28945.composeTrackInfo(podcast);
			// ready is set only after every track field, including the URL, has been assigned.
			podcast.ready = true;
			Podcast28945.removeTrackInfoDialog(podcast);
			podcast.showDialog(2);
		}

	}

	static final class LiveStreamInfo implements Runnable {
		final Podcast28945 podcast;
		final AudioItem item;

		LiveStreamInfo(Podcast28945 podcast, AudioItem audioitem) {
			this.podcast = podcast;
			item = audioitem;
		}

		@Override
		public final void run() {
			// Path with no track info: only the title and URL come from the item. Unlike the callback,
			// removeTrackInfoDialog runs here before ready is set.
			podcast.removeDialog(3);
			Podcast28945.invalidateTrackInfo(podcast);
			Podcast28945.removeTrackInfoDialog(podcast);
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackNote = "";
			podcast.trackUrl = item.uri;
			Podcast28945.composeTrackInfo(podcast);
			podcast.ready = true;
			podcast.showDialog(2);
		}

	}

	static final class TrackInfoFailed implements Runnable {
		final Podcast28945 podcast;

		TrackInfoFailed(Podcast28945 podcast) {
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
