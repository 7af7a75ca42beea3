package com.brivetra.saadlimbi;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the listener told of status changes; null removes it.
     */
    void setStatusListener(StatusListener listener);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    String getDirectory();

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isFlagged(String fromUri);

    void setFlagged(String fromUri, boolean flagged);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    void setProgress(String fromUri, int progress, CacheItem.Status status);

    String getPath(String fromUri);

    String getFilename(String fromUri);
}
