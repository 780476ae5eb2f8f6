package com.mivorio.dev794332.app951614;

final class Audio534078$18 implements Runnable {
	final Audio534078 audio;
	final AudioItem item;
	
	Audio534078$18(Audio534078 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void run() {
		// Same steps as the track-info callback, but with no fetched info: only the item's title
		// and description are shown.
		audio.removeDialog(3);
		
		Audio534078.resetTrackInfo(audio);
		
		Audio534078.stopRefreshAnimation(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio534078.refreshTrackInfoViews(audio);
				
		audio.showingTrackInfo = true;
				
		audio.showDialog(2);
	}
}
