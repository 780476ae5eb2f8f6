/*
 * A mutable record of one cache entry that defaults to an empty filename, not available, state
 * NONE and zero progress, which is what empty() returns.
 */
package com.mivorio.dev794332.app951614;

/**
 * One entry of an AudioCacheMap: the local file name of a URI, whether that file is available,
 * the entry's state and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String filename = "";
    public boolean available;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy leaves this entry untouched.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.available = available;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
