package com.mivorio.dev794332.app951614;

final class Audio512812_TrackInfoFallback
    implements Runnable
{
    final Audio512812 this$0;
    final AudioItem val$a;

    Audio512812_TrackInfoFallback(Audio512812 audio512812, AudioItem audioitem)
    {
        this$0 = audio512812;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.stopRefreshAnimation();
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
