/*
 * Stores a finished track info lookup for item on audio and opens dialog 2. Title and description
 * always come from item, and artist, album and year come from the result. infoTask and pendingItem
 * are cleared, and the refresh progress is hidden just before the dialog shows.
 */
package com.mivorio.dev794332.app951614;

final class Audio511335_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio511335 audio;
    final AudioItem item;

    Audio511335_TrackInfoLoadedListener(Audio511335 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old state is cleared before the new fields are set.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the track info dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            // Fields are copied as given, so a null artist, album or year in the result stays null
            // here, unlike the empty strings of the null branch.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.hideRefreshProgress();
        audio.showDialog(2);
    }
}
