package com.mivorio.dev794332.app951614;

final class Audio534078$16 implements LiveTrackInfoTask.StreamListener {
	final Audio534078 audio;
	final AudioItem item;
	
	Audio534078$16(Audio534078 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		Audio534078.loadTrackInfo(audio, item, shoutcastInfo);
	}
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
		// ignored.
		if (error == -3 || 
				error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
