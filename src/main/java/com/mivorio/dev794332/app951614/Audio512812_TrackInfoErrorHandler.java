/*
 * Closes dialog 3 on audio and shows a long toast saying track info could not be got. No track
 * info state is cleared and the refresh animation is not stopped.
 */
package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio512812_TrackInfoErrorHandler
    implements Runnable
{
    final Audio512812 audio;

    Audio512812_TrackInfoErrorHandler(Audio512812 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
