/*
 * Stream callbacks for one item on an Audio534079. Shoutcast info goes with the item to
 * loadTrackInfo, and errors act only through the lastBadHtml rule.
 */
package com.mivorio.dev794332.app951614;

final class Audio534078_TrackLoadListener implements StreamListener {
	final Audio534079 audio;
	final AudioItem item;
	
	Audio534078_TrackLoadListener(Audio534079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.loadTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String streamUrl, int error) {
		// Only error codes -3 and -1 keep the stream URL in lastBadHtml; other errors are
		// ignored.
		if (error == -3 || 
				error == -1) {
			audio.lastBadHtml = streamUrl;
		}
	}
}
