package com.mivorio.dev794332.app951614;

/**
 * Listen for updated stream information of a track.
 *
 */
final class AudioFetchListener implements ShoutcastFetcher.StreamListener {
	private final AudioItem item;
	private final Audio510745 outer;

	AudioFetchListener(Audio510745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Forwards the info together with the item this listener was created for.
		Audio510745.onTrackInfoFetched(this.outer, this.item, info);
	}

	@Override
	public final void onStreamError(String streamUrl, int errorCode) {
        // Remember the stream URL for these error codes.
        switch (errorCode) {
        // Only codes -3 and -1 record the URL in fetchError. Other codes are ignored.
        case -3:
        case -1:
        	this.outer.fetchError = streamUrl;
            break;
        }
    }
}
