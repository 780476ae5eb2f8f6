package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio512831_TrackInfoErrorHandler implements Runnable {
	final Audio512831 outer;
	Audio512831_TrackInfoErrorHandler(Audio512831 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
