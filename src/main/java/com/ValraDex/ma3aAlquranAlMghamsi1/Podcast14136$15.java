package com.ValraDex.ma3aAlquranAlMghamsi1;

/**
 * Resolve callback for one audio item. A successful resolve is handed to the owning podcast
 * together with that item.
 */
final class Podcast14136$15 implements TrackResolver.ResolveListener {
	final Podcast14136 podcast;
	final AudioItem item;

	Podcast14136$15(Podcast14136 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		Podcast14136.access$2700(podcast, item,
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
