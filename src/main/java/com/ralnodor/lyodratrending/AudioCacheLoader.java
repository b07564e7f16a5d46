/*
 * On the IntentService worker thread, reads a saved cache file into a fresh AudioCacheMap and
 * registers it with AudioCacheService unless the service was stopped meanwhile. The outcome goes
 * out as a local broadcast through the base class.
 */
package com.ralnodor.lyodratrending;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it with AudioCacheService under that
 * name: LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, with FILENAME (and MERGE_AND_DELETE when it
 * was started with it).
 */
public class AudioCacheLoader extends BroadcastingIntentService {

    public AudioCacheLoader() {
        // Not foreground, so no notification is posted.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
        if (filename == null || filename.isEmpty()) {
            broadcast("ERROR", intent);
            return;
        }
        try {
            AudioCacheMap cache = AudioCacheMap.readFile(this, filename);
            // Checked only after the whole read, so a stop during it drops the map instead of
            // registering it.
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            AudioCacheService.putCache(filename, cache);
            broadcast("LOADED", intent);
        }
        catch (FileNotFoundException e) {
            // A missing file is reported on its own. readFile wraps malformed JSON in IOException,
            // so that reaches the next catch.
            broadcast("FILE_NOT_FOUND", intent);
        }
        catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
