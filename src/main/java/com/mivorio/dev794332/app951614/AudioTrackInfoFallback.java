package com.mivorio.dev794332.app951614;

/**
 * Handle asynchronous failure to fetch track information.
 *
 */
final class AudioTrackInfoFallback implements Runnable {
	private final AudioItem item;
	private final Audio510745 outer;


	AudioTrackInfoFallback(Audio510745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);

        // State is cleared and flags reset before the fields are filled. Only the name and URL are
        // known here.
        Audio510745.clearTrackState(this.outer);
        Audio510745.resetPlaybackFlags(this.outer);

        this.outer.trackName = this.item.name;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackNote = "";
        this.outer.trackUrl = this.item.url;
        Audio510745.updateTrackHeader(this.outer);
        // Set only after the header reflects the new fields.
        this.outer.infoReady = true;

        // Show the track information that is known.
        this.outer.showDialog(2);
	}
}
