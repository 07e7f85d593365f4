package com.mivorio.dev842139.app998839;

/**
 * Snapshot of one audio cache entry, as AudioCacheMap.getItem hands it out.
 */
public class CacheItem {

    /**
     * Status of a cache entry; sent by name in the STATUS extra of STATUS_CHANGE broadcasts.
     */
    public enum CacheState {
        /**
         * States travel by name, so renaming one breaks receivers that read STATUS.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final CacheState state;
    /** True when the file was downloaded completely and is flagged as present. */
    public final boolean diskCached;
    /** Name of the cached file inside the cache directory, without its path. */
    public final String fileName;

    CacheItem(CacheState state, boolean diskCached, String fileName) {
        this.state = state;
        this.diskCached = diskCached;
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        // fileName is "", not null, so callers can use it without a null check.
        return new CacheItem(CacheState.NONE, false, "");
    }
}
