/*
 * Opens dialog 2 for item with no fetched details. Title and description come from item and every
 * other field is blanked. pendingTask and pendingItem are cleared, and the refresh animation stops
 * before the fields are set.
 */
package com.mivorio.dev794332.app951614;

final class Audio512812_TrackInfoFallback
    implements Runnable
{
    final Audio512812 audio;
    final AudioItem item;

    Audio512812_TrackInfoFallback(Audio512812 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.stopRefreshAnimation();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
