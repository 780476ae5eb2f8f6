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
        // MY_DIALOG_GETTING_INFO is removed before the state is rebuilt and MY_DIALOG_TRACK_INFO is
        // shown.
        this.outer.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);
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
        this.outer.showDialog(Audio534079.MY_DIALOG_TRACK_INFO);
	}
}
