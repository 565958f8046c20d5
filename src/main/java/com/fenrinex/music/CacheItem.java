package com.fenrinex.music;

/**
 * One entry of the audio cache: its flags, size, status and file path.
 */
public class CacheItem {
    /**
     * Set while the item's file is in the cache.
     */
    public static final int FLAG_CACHED = 1;

    public int flags;
    public int size;
    public Status status = Status.READY;
    public String path = "";

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public static CacheItem empty() {
        return new CacheItem();
    }

    public boolean isCached() {
        return (flags & FLAG_CACHED) != 0;
    }
}
