package com.mivorio.dev794332.app951614;

/**
 * Shows the item's title and description with every other track-info field cleared. Unlike
 * onTrackInfo, it calls stopRefreshAnimation before setting the fields.
 */
final class Audio534077_TrackInfoFallback implements Runnable {
  final Audio534077 this$0;
  final AudioItem val$item;

  Audio534077_TrackInfoFallback(Audio534077 paramAudio534077, AudioItem paramAudioItem) {
    this.this$0 = paramAudio534077;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.stopRefreshAnimation();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
