package com.mivorio.dev794332.app951614;

final class Audio512812$17 implements TrackInfoListener
{
    final Audio512812 this$0;
    final AudioItem val$a;

    Audio512812$17(Audio512812 audio512812, AudioItem audioitem)
    {
        this$0 = audio512812;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio512812.access$4500(this$0);
        this$0.trackTitle = val$a.title;
        if (trackinfo == null)
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        } else
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio512812.access$4300(this$0);
        this$0.trackInfoShowing = true;
        Audio512812.access$4700(this$0);
        this$0.showDialog(2);
    }
}
