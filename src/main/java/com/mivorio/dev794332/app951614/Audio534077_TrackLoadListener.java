/*
 * Stream callbacks for one item. Shoutcast info goes with the item to audio.loadTrackInfo, and
 * errors have no effect beyond the lastBadHtml rule in onError.
 */
package com.mivorio.dev794332.app951614;

/**
 * Stream listener bound to one Audio534077 and one AudioItem.
 */
final class Audio534077_TrackLoadListener implements StreamListener {
  final Audio534077 audio;
  final AudioItem item;

  Audio534077_TrackLoadListener(Audio534077 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
    this.audio.loadTrackInfo(this.item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String streamUrl, int code) {
    // Only codes -3 and -1 are kept in lastBadHtml; other codes are ignored.
    if (code == -3 || code == -1) {
      this.audio.lastBadHtml = streamUrl;
    }
  }
}
