/*
 * Collects stream info for item from either a StreamListener or a live lookup and sends it to
 * audio.onTrackInfoReady. A finished live lookup and Shoutcast info from the stream take that same
 * path, and errors only record a stream URL.
 */
package com.mivorio.dev794332.app951614;

final class Audio512812_TrackLoadListener implements StreamListener, LiveTrackInfoTask.OnLiveDataLoadListener
{
    final Audio512812 audio;
    final AudioItem item;

    Audio512812_TrackLoadListener(Audio512812 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        audio.onTrackInfoReady(item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Codes -3 and -1 store the stream URL in lastHtml. Every other code returns with no
        // effect.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastHtml = streamUrl;
            break;
        }
    }

    @Override
    public final void onLoadFinished(ShoutcastInfo shoutcastInfo, AudioItem loadedItem)
    {
        onShoutcastInfo(shoutcastInfo);
    }

    // The task gives no response code: a failed lookup is remembered like code -1, and the dialog
    // then opens without stream info.
    @Override
    public final void onLoadError(AudioItem loadedItem)
    {
        onError(item.uri, -1);
        onShoutcastInfo(ShoutcastInfo.empty());
    }
}
