package com.mivorio.dev794332.app951614;

final class Audio512812$16 implements ShoutcastReader.StreamListener
{
    final Audio512812 this$0;
    final AudioItem val$a;

    Audio512812$16(Audio512812 audio512812, AudioItem audioitem)
    {
        this$0 = audio512812;
        val$a = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio512812.access$2900(this$0, val$a, shoutcastinfo);
    }

    @Override
    public final void onStreamError(String s, int i)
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
}
