/*
 * Declares the cache operations callers use: lookups of an item's state, file path and name and of
 * the cache directory, setters for status, progress and flag, and download and delete requests.
 * StatusListener is the callback for status changes.
 */
package com.ralnodor.lyodratrending;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService call through its binder. Keys are the audio URLs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap calls this only after leaving its lock.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String key);

    boolean isItemReady(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int percent);

    void setItemStatusProgress(String key, int percent, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    boolean downloadItem(String key);

    boolean download(String key, boolean isReDownload, boolean autoPlay, PendingIntent autoPlayPendingIntent);

    boolean deleteItem(String key);
}
