/*
 * StreamListener for one item. Shoutcast info is handed with the item to loadTrackInfo. Error
 * codes -3 and -1 record the stream URL in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev794332.app951614;

final class TrackLoadListener implements StreamListener {
	final Audio534079 audio;
	final AudioItem item;

	TrackLoadListener(Audio534079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.loadTrackInfo(item, info);
	}

	@Override
	public final void onError(String streamUrl, int responseCode) {
		if (responseCode == -3) {
			audio.lastBadHtml = streamUrl;
		} else if (responseCode == -1) {
			audio.lastBadHtml = streamUrl;
		}
	}
}
