/*
 * Receives a TrackInfo result, removes the getting-info dialog and clears the pending task and
 * item. It then fills Audio534079's track info fields from the item and the result; a null result
 * leaves artist, album and year empty. Finally it resets the scroll, stops the refresh animation
 * and shows the track info dialog.
 */
package com.mivorio.dev794332.app951614;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio534079 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio534079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.stopRefreshAnimation();
		audio.showDialog(Audio534079.MY_DIALOG_TRACK_INFO);
	}
}
