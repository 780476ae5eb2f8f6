package com.mivorio.dev794332.app951614;

/**
 * Marks the holder of a cache service connection. It declares no methods.
 */
public interface CacheConnectionHolder {
}
