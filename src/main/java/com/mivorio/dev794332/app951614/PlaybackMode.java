/*
 * Lists playback modes; STREAM is the only constant.
 */
package com.mivorio.dev794332.app951614;

/**
 * How the player reaches the audio.
 */
public enum PlaybackMode {
    STREAM
}
