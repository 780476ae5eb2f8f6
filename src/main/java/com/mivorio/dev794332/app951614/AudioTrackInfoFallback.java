/*
 * Shows the track-info dialog using only what the item itself holds: its title, and its URI as the
 * description.
 */
package com.mivorio.dev794332.app951614;

/**
 * Handle asynchronous failure to fetch track information.
 *
 */
final class AudioTrackInfoFallback implements Runnable {
	private final AudioItem item;
	private final Audio534079 outer;


	AudioTrackInfoFallback(Audio534079 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);

        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.stopRefreshAnimation();

        // Blank artist, album, year and Shoutcast fields and a scroll position of zero keep an
        // earlier track's values out of the dialog.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;

        // Show the track information that is known.
        this.outer.showDialog(Audio534079.MY_DIALOG_TRACK_INFO);
	}
}
