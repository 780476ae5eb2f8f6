/*
 * Fills audio's track info fields for item without any fetched details and shows dialog 2. It also
 * clears infoTask and pendingItem and sets showingTrackInfo, which is the same state the loaded
 * listener leaves.
 */
package com.mivorio.dev794332.app951614;

final class Audio511335_TrackInfoFallback implements Runnable {
    final Audio511335 audio;
    final AudioItem item;

    Audio511335_TrackInfoFallback(Audio511335 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        // Here the refresh spinner is stopped before the fields are filled. Only title and description
        // come from the item.
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0, so the dialog for this item does not reuse an earlier
        // item's position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
