/*
 * Runnable bound to an Audio534079. It clears no track info state such as pendingTask or
 * pendingItem, and it leaves the refresh animation as it is.
 */
package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio534078_TrackInfoErrorHandler implements Runnable {
	final Audio534079 audio;
	
	Audio534078_TrackInfoErrorHandler(Audio534079 audio) {
		this.audio = audio;
	}
			
	@Override
	public final void run() {
		// Dismisses MY_DIALOG_GETTING_INFO and reports the failure with a toast only.
		audio.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
