package com.brivetra.saadlimbi;

/**
 * What an AudioCacheMap keeps for one source URI.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // Name of the cached file inside the cache directory, empty while there is none
    String filename = "";
    // Whether the file is in the cache
    boolean flagged;
    int progress;
    Status status = Status.READY;

    /**
     * @return a new item with no file, not flagged and READY
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
