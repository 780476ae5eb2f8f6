package com.mivorio.dev794332.app951614;

final class Audio512831$16 implements LiveTrackInfoTask.StreamListener {
	final Audio512831 outer;
	final AudioItem item;
	Audio512831$16(Audio512831 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		Audio512831.access$2900(outer, item, shoutcastInfo);
	}

	@Override
	public final void onError(final String badHtml, final int statusCode) {
		// Only status codes -3 and -1 keep the HTML on outer. Other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = badHtml;
		}
	}
}
