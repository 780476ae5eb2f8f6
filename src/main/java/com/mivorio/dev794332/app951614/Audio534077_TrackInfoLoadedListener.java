package com.mivorio.dev794332.app951614;

/**
 * Fills the track-info fields for one item, then shows dialog 2 after removing dialog 3.
 */
final class Audio534077_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio534077 this$0;
  final AudioItem val$item;

  Audio534077_TrackInfoLoadedListener(Audio534077 paramAudio534077, AudioItem paramAudioItem) {
    this.this$0 = paramAudio534077;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result stores empty strings, so no field keeps a value from an earlier item.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared on this path, even when track info arrived.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.stopRefreshAnimation();
    this.this$0.showDialog(2);
  }
}
