/*
 * Opens dialog 2 for item with no fetched details. Only title and description come from item.
 * metadataTask and trackInfoItem are cleared, and the refresh spinner stops before the fields are
 * set.
 */
package com.mivorio.dev794332.app951614;

final class Audio512831_TrackInfoFallback implements Runnable {
	final Audio512831 outer;
	final AudioItem item;
	Audio512831_TrackInfoFallback(Audio512831 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoItem = null;
		outer.stopRefreshSpinner();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
