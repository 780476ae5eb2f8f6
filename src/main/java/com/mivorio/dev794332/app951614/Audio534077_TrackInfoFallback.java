/*
 * Runnable that opens track info dialog 2 for one item with no fetched details. Besides removing
 * dialog 3, it clears trackInfoTask and pendingTrackItem and sets showingTrackInfo. This leaves
 * audio in the same state as the loaded listener does, apart from the blank artist, album and
 * year.
 */
package com.mivorio.dev794332.app951614;

/**
 * Shows the item's title and description with every other track-info field cleared. Unlike
 * onTrackInfo, it calls stopRefreshAnimation before setting the fields.
 */
final class Audio534077_TrackInfoFallback implements Runnable {
  final Audio534077 audio;
  final AudioItem item;

  Audio534077_TrackInfoFallback(Audio534077 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.stopRefreshAnimation();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
