/*
 * Runnable bound to one Audio534077. Unlike the fallback, it clears no track info state such as
 * trackInfoTask or pendingTrackItem, and it does not stop the refresh animation.
 */
package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio534077_TrackInfoErrorHandler implements Runnable {
  final Audio534077 audio;

  Audio534077_TrackInfoErrorHandler(Audio534077 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3, then shows a long toast saying track info is unavailable.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
