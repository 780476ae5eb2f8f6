package com.mivorio.dev794332.app951614;

/**
 * Listen for updated stream information of a track.
 *
 */
final class AudioFetchListener implements StreamListener {
	private final AudioItem item;
	private final Audio534079 outer;

	AudioFetchListener(Audio534079 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Forwards the info together with the item this listener was created for.
		this.outer.loadTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
        // Remember the stream URL for these error codes.
        switch (errorCode) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
        case -3:
        case -1:
        	this.outer.lastBadHtml = streamUrl;
            break;
        }
    }
}
