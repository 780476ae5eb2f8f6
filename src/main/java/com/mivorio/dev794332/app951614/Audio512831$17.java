package com.mivorio.dev794332.app951614;

final class Audio512831$17 implements TrackInfoListener {
	final Audio512831 outer;
	final AudioItem item;
	Audio512831$17(Audio512831 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);
		Audio512831.access$4500(outer);
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are set to empty strings so the previous
		// track's values are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio512831.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio512831.access$4700(outer);
		outer.showDialog(2);
	}
}
