/*
 * Turns a TrackInfo or a MediaMetadataRetriever result into the track info fields on outer.
 * onLoadFinished reads artist, album and year, releases the retriever and passes the values on,
 * while a null retriever and onLoadError both pass null. onTrackInfo clears metadataTask and
 * trackInfoItem, fills the fields, stops the refresh spinner and shows dialog 2.
 */
package com.mivorio.dev794332.app951614;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

final class Audio512831_TrackInfoLoadedListener implements TrackInfoListener, FileMetadataTask.OnMetadataLoadListener {
	final Audio512831 outer;
	final AudioItem item;
	Audio512831_TrackInfoLoadedListener(Audio512831 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are set to empty strings so the previous
		// track's values are not shown.
		if (trackInfo != null) {
			// Values are copied as given, so a null field in the result stays null.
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.stopRefreshSpinner();
		outer.showDialog(2);
	}

	@Override
	public final void onLoadFinished(MediaMetadataRetriever retriever, AudioItem loadedItem) {
		TrackInfo trackInfo = null;
		if (retriever != null) {
			trackInfo = new TrackInfo();
			trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// The retriever is released once it has been read, since the listener owns it. A
			// failed release is only printed, and the values still reach onTrackInfo.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		onTrackInfo(trackInfo);
	}

	@Override
	public final void onLoadError(AudioItem loadedItem) {
		onTrackInfo(null);
	}
}
