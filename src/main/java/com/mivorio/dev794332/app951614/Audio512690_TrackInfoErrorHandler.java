/*
 * Reports on audio that track info could not be got. Unlike the fallback and loaded paths, it
 * leaves trackInfoTask, gettingTrackInfo and the refresh animation as they are.
 */
package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio512690_TrackInfoErrorHandler implements Runnable {
    final Audio512690 audio;

    Audio512690_TrackInfoErrorHandler(Audio512690 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, then the failure shows as a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
