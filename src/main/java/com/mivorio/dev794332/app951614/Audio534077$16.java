package com.mivorio.dev794332.app951614;

/**
 * Stream listener bound to one Audio534077 and one AudioItem.
 */
final class Audio534077$16 implements LiveTrackInfoTask.StreamListener {
  final Audio534077 this$0;
  final AudioItem val$item;

  Audio534077$16(Audio534077 paramAudio534077, AudioItem paramAudioItem) {
    this.this$0 = paramAudio534077;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
    Audio534077.access$2900(this.this$0, this.val$item, paramShoutcastInfo);
  }
  
  @Override
  public final void onStreamError(String paramString, int paramInt) {
    // Only codes -3 and -1 are kept in lastStreamError; other codes are ignored.
    if (paramInt == -3 || paramInt == -1) {
      this.this$0.lastStreamError = paramString;
    }
  }
}
