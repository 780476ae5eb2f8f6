/*
 * Fills the Audio534079 track info fields for one item from a lookup result. pendingTask and
 * pendingItem are cleared, the Shoutcast text is always blanked and the scroll offset resets to 0.
 * The refresh animation stops only after showingTrackInfo is set.
 */
package com.mivorio.dev794332.app951614;

final class Audio534078_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio534079 audio;
	final AudioItem item;
	
	Audio534078_TrackInfoLoadedListener(Audio534079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// MY_DIALOG_GETTING_INFO is removed before MY_DIALOG_TRACK_INFO is shown with the new details.
		audio.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);
		
		audio.pendingTask = null;
		audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank instead of keeping values from an
		// earlier track.
		if (trackInfo != null) {
			// Copied as given, so a null field in a non-null result stays null.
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
