/*
 * Mutable holder; each field is a plain string and may stay null.
 */
package com.mivorio.dev794332.app951614;

/**
 * Track info read from a file's metadata.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;
}
