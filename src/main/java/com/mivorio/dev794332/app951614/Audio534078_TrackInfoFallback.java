/*
 * Shows MY_DIALOG_TRACK_INFO on the Audio534079 for one item when no details were fetched. It
 * clears pendingTask and pendingItem, stops the refresh animation, blanks artist, album, year and
 * Shoutcast text, and resets the scroll offset.
 */
package com.mivorio.dev794332.app951614;

final class Audio534078_TrackInfoFallback implements Runnable {
	final Audio534079 audio;
	final AudioItem item;
	
	Audio534078_TrackInfoFallback(Audio534079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the track-info callback, but with no fetched info: only the item's title
		// and description are shown.
		audio.removeDialog(Audio534079.MY_DIALOG_GETTING_INFO);
		
		audio.pendingTask = null;
		audio.pendingItem = null;
		
		audio.stopRefreshAnimation();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
				
		audio.showingTrackInfo = true;
				
		audio.showDialog(Audio534079.MY_DIALOG_TRACK_INFO);
	}
}
