package com.mivorio.dev794332.app951614;

final class Audio512812_TrackLoadListener implements StreamListener, LiveTrackInfoTask.OnLiveDataLoadListener
{
    final Audio512812 this$0;
    final AudioItem val$a;

    Audio512812_TrackLoadListener(Audio512812 audio512812, AudioItem audioitem)
    {
        this$0 = audio512812;
        val$a = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        this$0.onTrackInfoReady(val$a, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastHtml = s;
            break;
        }
    }

    @Override
    public final void onLoadFinished(ShoutcastInfo shoutcastinfo, AudioItem audioitem)
    {
        onShoutcastInfo(shoutcastinfo);
    }

    // The task gives no response code: a failed lookup is remembered like code -1, and the dialog
    // then opens without stream info.
    @Override
    public final void onLoadError(AudioItem audioitem)
    {
        onError(val$a.uri, -1);
        onShoutcastInfo(ShoutcastInfo.empty());
    }
}
