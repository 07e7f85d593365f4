package com.mivorio.dev842139.app998839;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * state is the state the item under key has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
