package com.mivorio.dev794332.app951614;

final class Audio534078$17 implements TrackInfoListener {
	final Audio534078 audio;
	final AudioItem item;
	
	Audio534078$17(Audio534078 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		audio.removeDialog(3);
		
		Audio534078.resetTrackInfo(audio);
		
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank instead of keeping values from an
		// earlier track.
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
		
		Audio534078.refreshTrackInfoViews(audio);
		
		audio.showingTrackInfo = true;

		Audio534078.stopRefreshAnimation(audio);
		
		audio.showDialog(2);
	}
}
