package com.mivorio.dev794332.app951614;

import android.widget.Toast;

final class Audio534077_TrackInfoErrorHandler implements Runnable {
  final Audio534077 this$0;

  Audio534077_TrackInfoErrorHandler(Audio534077 paramAudio534077) {
    this.this$0 = paramAudio534077;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3, then shows a long toast saying track info is unavailable.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
