package com.mivorio.dev794332.app951614;

/**
 * Perform asynchronous fetching of track information.
 *
 */
final class AudioTrackInfoListener implements TrackInfoListener {
	private final AudioItem item;
	private final Audio534079 outer;


	AudioTrackInfoListener(Audio534079 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the state is rebuilt and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.trackInfoScrollY = 0;
        // showingTrackInfo is set only after every field and the header have been updated.
        this.outer.showingTrackInfo = true;

        this.outer.stopRefreshAnimation();

        // Show the track information!
        this.outer.showDialog(2);
	}
}
