/*
 * Package-private single-method callback that takes the TrackInfo read from a file.
 */
package com.mivorio.dev794332.app951614;

/**
 * Receives the track info read from a file's metadata.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
