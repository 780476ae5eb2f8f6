/*
 * Closes dialog 3 on outer and shows a long toast saying track info could not be got. No track
 * info state is cleared.
 */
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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
