/*
 * Saves the application context in a static field in onCreate. getContext returns null before
 * that, so helpers that use it must not run earlier.
 */
package com.ralnodor.lyodratrending;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils,
 * AudioCacheMap).
 */
public class LyodraTrendingApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
