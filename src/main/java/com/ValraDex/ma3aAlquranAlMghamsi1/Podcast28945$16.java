package com.ValraDex.ma3aAlquranAlMghamsi1;

final class Podcast28945$16 implements TrackInfoCallback {
	final Podcast28945 podcast;
	final AudioItem item;

	Podcast28945$16(Podcast28945 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		Podcast28945.access$4700(podcast);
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
		Podcast28945.access$4500(podcast);
		// ready is set only after every track field, including the URL, has been assigned.
		podcast.ready = true;
		Podcast28945.access$4900(podcast);
		podcast.showDialog(2);
	}

}
