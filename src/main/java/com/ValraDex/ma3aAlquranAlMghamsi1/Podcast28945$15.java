package com.ValraDex.ma3aAlquranAlMghamsi1;

final class Podcast28945$15 implements TrackResolver.ResolveListener {
	final Podcast28945 podcast;
	final AudioItem item;

	Podcast28945$15(Podcast28945 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		Podcast28945.access$2700(podcast, item,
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
