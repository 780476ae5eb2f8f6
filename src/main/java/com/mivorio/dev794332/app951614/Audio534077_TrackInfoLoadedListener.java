/*
 * Receives the result of a track info lookup for one item. Title and description come from the
 * item, and artist, album and year come from the result. trackInfoTask and pendingTrackItem are
 * cleared, the scroll offset is reset to 0 and showingTrackInfo is set before the refresh
 * animation stops.
 */
package com.mivorio.dev794332.app951614;

/**
 * Fills the track-info fields for one item, then shows dialog 2 after removing dialog 3.
 */
final class Audio534077_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio534077 audio;
  final AudioItem item;

  Audio534077_TrackInfoLoadedListener(Audio534077 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result stores empty strings, so no field keeps a value from an earlier item.
    if (trackInfo != null) {
      // A non-null result is copied as given, so any null field in it stays null.
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared on this path, even when track info arrived.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.stopRefreshAnimation();
    this.audio.showDialog(2);
  }
}
