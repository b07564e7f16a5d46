/*
 * Runs each start intent on the IntentService worker thread and sends results through
 * LocalBroadcastManager, so only receivers in this process hear them. Foreground subclasses post
 * their notification in onStartCommand before the intent is queued. onDestroy raises cancelled,
 * which a running onHandleIntent polls to stop early.
 */
package com.ralnodor.lyodratrending;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The IntentServices whose results AudioCacheService relays: each result is broadcast as
 * com.ralnodor.lyodratrending.[Class].broadcast.[NAME] with CATEGORY_DEFAULT and the start
 * intent's extras. A service stopped while it works sees cancelled set.
 */
abstract class BroadcastingIntentService extends IntentService {

    private final boolean foreground;
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;
    /**
     * Set in onCreate, so results can only be sent once the service is created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * @param foreground whether the service is started with startForegroundService, so that it
     *                   must call startForeground
     */
    BroadcastingIntentService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // On the "audio_cache" channel that AudioCacheService creates before starting us
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy. That call stops the worker's looper, but an onHandleIntent
        // already running keeps going until it sees this flag.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * @return the broadcast for this result, carrying the start intent's extras; send it with send
     */
    Intent result(String name, Intent startIntent) {
        // For example, AudioCacheSaver with "SAVED" gives
        // "com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.SAVED". The name comes from the
        // runtime class, so renaming a subclass changes its actions.
        Intent intent = new Intent("com.ralnodor.lyodratrending." + getClass().getSimpleName() + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (startIntent.getExtras() != null)
            intent.putExtras(startIntent.getExtras());
        return intent;
    }

    void send(Intent broadcast) {
        broadcaster.sendBroadcast(broadcast);
    }

    void broadcast(String name, Intent startIntent) {
        send(result(name, startIntent));
    }
}
