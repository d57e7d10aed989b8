package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.widget.Toast;

final class Podcast14136$18 implements Runnable {
	final Podcast14136 podcast;

	Podcast14136$18(Podcast14136 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Failure path: close dialog 3 and show a long toast, since duration 1 is LENGTH_LONG.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

}
