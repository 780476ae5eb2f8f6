package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio534078_TrackInfoErrorHandler implements Runnable {
	final Audio534079 audio;
	
	Audio534078_TrackInfoErrorHandler(Audio534079 audio) {
		this.audio = audio;
	}
			
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a toast only.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
