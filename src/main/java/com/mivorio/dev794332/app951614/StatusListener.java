/*
 * Called with the entry's source URI and the CacheState it moved to.
 */
package com.mivorio.dev794332.app951614;

/**
 * Told by an AudioCacheMap whenever the status of one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
