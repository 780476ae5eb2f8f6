/*
 * Feeds stream info for item to outer.showTrackInfo from two sources: Shoutcast info from a
 * StreamListener, and a finished live lookup, which takes the same path. The only effect of an
 * error is that the stream URL is kept under the rule in onError.
 */
package com.mivorio.dev794332.app951614;

final class Audio512831_TrackLoadListener implements StreamListener, LiveTrackInfoTask.OnLiveDataLoadListener {
	final Audio512831 outer;
	final AudioItem item;
	Audio512831_TrackLoadListener(Audio512831 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String streamUrl, final int statusCode) {
		// Only status codes -3 and -1 keep the stream URL on outer. Other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = streamUrl;
		}
	}

	@Override
	public final void onLoadFinished(ShoutcastInfo shoutcastInfo, AudioItem loadedItem) {
		onShoutcastInfo(shoutcastInfo);
	}

	// The task gives no status code: a failed lookup is kept like code -1, and the dialog then
	// opens without stream info.
	@Override
	public final void onLoadError(AudioItem loadedItem) {
		onError(item.uri, -1);
		onShoutcastInfo(ShoutcastInfo.empty());
	}
}
