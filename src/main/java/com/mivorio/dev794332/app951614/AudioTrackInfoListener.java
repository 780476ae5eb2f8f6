package com.mivorio.dev794332.app951614;

/**
 * Perform asynchronous fetching of track information.
 *
 */
final class AudioTrackInfoListener implements TrackInfoListener {
	private final AudioItem item;
	private final Audio510745 outer;


	AudioTrackInfoListener(Audio510745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the state is rebuilt and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio510745.clearTrackState(this.outer);
        this.outer.trackName = this.item.name;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackGenre = info.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackNote = "";
        this.outer.trackUrl = this.item.url;
        Audio510745.updateTrackHeader(this.outer);
        // infoReady is set only after every field and the header have been updated.
        this.outer.infoReady = true;

        Audio510745.resetPlaybackFlags(this.outer);

        // Show the track information!
        this.outer.showDialog(2);
	}
}
