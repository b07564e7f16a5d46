/*
 * Mutable record. AudioCacheMap hands out the stored instance, so a caller's writes change the
 * map's item directly.
 */
package com.ralnodor.lyodratrending;

/**
 * One entry of an AudioCacheMap: the audio URL, the name of its file in the cache directory and
 * where its download stands.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String filename = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /**
     * Only key, filename and downloaded are written to the cache file.
     */
    public boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
