/*
 * Turns either a TrackInfo or a MediaMetadataRetriever result into the track fields on audio.
 * onLoadFinished reads artist, album and year from the retriever, releases it and passes the
 * values on, while onLoadError and a null retriever both pass null. onTrackInfo then removes
 * dialog 3, clears pendingTask and pendingItem, fills the fields and shows dialog 2.
 */
package com.mivorio.dev794332.app951614;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

final class Audio512812_TrackInfoLoadedListener implements TrackInfoListener, FileMetadataTask.OnMetadataLoadListener
{
    final Audio512812 audio;
    final AudioItem item;

    Audio512812_TrackInfoLoadedListener(Audio512812 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // A null result blanks artist, album and year, so an earlier track's values do not show. A
        // non-null result is copied as given, null fields included.
        if (trackInfo == null)
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        } else
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }

    @Override
    public final void onLoadFinished(MediaMetadataRetriever retriever, AudioItem loadedItem)
    {
        TrackInfo trackInfo = null;
        if (retriever != null)
        {
            trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The listener owns the retriever, so it is released once the three values are read. A
            // failed release is only printed, and the values are still delivered.
            try
            {
                retriever.release();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        onTrackInfo(trackInfo);
    }

    @Override
    public final void onLoadError(AudioItem loadedItem)
    {
        onTrackInfo(null);
    }
}
