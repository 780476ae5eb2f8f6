package com.mivorio.dev794332.app951614;

/**
 * Stream listener bound to one Audio534077 and one AudioItem.
 */
final class Audio534077_TrackLoadListener implements StreamListener {
  final Audio534077 this$0;
  final AudioItem val$item;

  Audio534077_TrackLoadListener(Audio534077 paramAudio534077, AudioItem paramAudioItem) {
    this.this$0 = paramAudio534077;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
    this.this$0.loadTrackInfo(this.val$item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 are kept in lastBadHtml; other codes are ignored.
    if (paramInt == -3 || paramInt == -1) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
