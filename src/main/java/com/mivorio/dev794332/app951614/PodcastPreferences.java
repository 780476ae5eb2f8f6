/*
 * Reads the saved playback mode from the default shared preferences under one key, falling back to
 * STREAM when nothing is stored.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * How episodes are played; STREAM unless the user chose otherwise.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlaybackMode
        // constant, so the key must hold an exact constant name.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
