/*
 * Declares the operations a client can ask of the audio cache: updating an entry's flag, size or
 * status by key, choosing or merging a cache file, and cancelling or deleting a download.
 */
package com.mivorio.dev842139.app998839;

/**
 * The cache operations AudioCacheService offers to bound clients.
 */
public interface AudioCacheListenerSet {
    void setItemFlag(String key, boolean cached);

    void setCurrentFile(String fileName);

    void mergeCache(String fileName);

    void setItemSize(String key, int bytes);

    void setItemSizeAndStatus(String key, int bytes, CacheItem.CacheState state);

    void setItemStatus(String key, CacheItem.CacheState state);

    String getCacheDirectory();

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);
}
