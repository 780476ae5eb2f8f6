package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio512812_TrackInfoErrorHandler
    implements Runnable
{
    final Audio512812 this$0;

    Audio512812_TrackInfoErrorHandler(Audio512812 audio512812)
    {
        this$0 = audio512812;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
