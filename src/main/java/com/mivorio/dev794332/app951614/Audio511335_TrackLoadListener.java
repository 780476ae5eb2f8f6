/*
 * Stream callbacks for one item on audio. Shoutcast info is handed with the item to
 * showTrackInfoDialog, and an error's only effect is the stream URL rule in onError.
 */
package com.mivorio.dev794332.app951614;

final class Audio511335_TrackLoadListener implements StreamListener {
    final Audio511335 audio;
    final AudioItem item;

    Audio511335_TrackLoadListener(Audio511335 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only error codes -3 and -1 keep the stream URL. Every other code is ignored with no side
        // effect.
        if ((code == -3) || (code == -1))
            audio.lastBadHtml = streamUrl;
    }
}
