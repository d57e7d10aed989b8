package com.ValraDex.ma3aAlquranAlMghamsi1;

final class Podcast14136$17 implements Runnable {
	final Podcast14136 podcast;
	final AudioItem item;

	Podcast14136$17(Podcast14136 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Path with no track info: only the title and URL come from the item. Unlike the callback,
		// access$4900 runs here before ready is set.
		podcast.removeDialog(3);
		Podcast14136.access$4700(podcast);
		Podcast14136.access$4900(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackNote = "";
		podcast.trackUrl = item.uri;
		Podcast14136.access$4500(podcast);
		podcast.ready = true;
		podcast.showDialog(2);
	}

}
