/*
 * Records one finished download in a cache file that may not be loaded. It edits the map
 * AudioCacheService holds under that name if there is one, otherwise the map read from the file,
 * and then writes the whole map back.
 */
package com.ralnodor.lyodratrending;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the active one: SAVED, ERROR or CANCELLED, with KEY and PATH.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.ralnodor.lyodratrending.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralnodor.lyodratrending.extra.KEY");
        String path = intent.getStringExtra("com.ralnodor.lyodratrending.extra.PATH");
        try {
            // The map in memory if that cache file is loaded, else the file itself
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFile(this, filename);
                }
                catch (FileNotFoundException e) {
                    // With no file yet, an empty map of the service's capacity is used, so the
                    // file is created holding just this item.
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            // Only the last path segment is kept: "song.mp3" from a path ending in
            // "/audio/song.mp3". getPath rebuilds the full path from the cache directory. Adding
            // the key may evict another item and delete its file.
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.writeFile(this, filename);
            broadcast("SAVED", intent);
        }
        catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
