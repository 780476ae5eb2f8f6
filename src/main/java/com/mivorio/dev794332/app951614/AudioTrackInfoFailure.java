package com.mivorio.dev794332.app951614;

import android.widget.Toast;

/**
 * Handle asynchronous failure to fetch track information.
 *
 */
final class AudioTrackInfoFailure implements Runnable {
	private final Audio534079 outer;


	AudioTrackInfoFailure(Audio534079 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        // Only dismisses MY_DIALOG_GETTING_INFO and shows a toast. Track state is left untouched and
        // MY_DIALOG_TRACK_INFO is not shown.
        this.outer.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);

        // Just display a little toast regarding the failure
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
