package com.mivorio.dev794332.app951614;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

final class Audio512812_TrackInfoLoadedListener implements TrackInfoListener, FileMetadataTask.OnMetadataLoadListener
{
    final Audio512812 this$0;
    final AudioItem val$a;

    Audio512812_TrackInfoLoadedListener(Audio512812 audio512812, AudioItem audioitem)
    {
        this$0 = audio512812;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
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
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.stopRefreshAnimation();
        this$0.showDialog(2);
    }

    @Override
    public final void onLoadFinished(MediaMetadataRetriever retriever, AudioItem audioitem)
    {
        TrackInfo trackinfo = null;
        if (retriever != null)
        {
            trackinfo = new TrackInfo();
            trackinfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackinfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackinfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            try
            {
                retriever.release();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        onTrackInfo(trackinfo);
    }

    @Override
    public final void onLoadError(AudioItem audioitem)
    {
        onTrackInfo(null);
    }
}
