/*
 * On the worker thread and as a foreground service, writes one map that AudioCacheService holds in
 * memory to the app's file and broadcasts the result.
 */
package com.ralnodor.lyodratrending;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name:
 * SAVED, ERROR or CANCELLED, with FILENAME.
 */
public class AudioCacheSaver extends BroadcastingIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A name with no registered map ends in ERROR, and nothing is written.
        if (cache == null) {
            broadcast("ERROR", intent);
            return;
        }
        // Checked once before writing, so a stop during writeFile does not interrupt it.
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            cache.writeFile(this, filename);
            broadcast("SAVED", intent);
        }
        catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
