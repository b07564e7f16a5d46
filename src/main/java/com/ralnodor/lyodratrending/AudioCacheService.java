package com.ralnodor.lyodratrending;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the active AudioCacheMap and relays FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater results as AudioCache broadcasts through LocalBroadcastManager. It stays
 * foreground while its own downloads run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get this instance through the binder and call the AudioCacheApi methods on it.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get instance of broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Get instance of notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel (for compatibility with Android Oreo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the channel's notifications without sound. Re-creating an
            // existing channel on a later onCreate is allowed.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create caching implementation
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);

        // Listen for status updates
        cache.statusListener = cacheStatusListener;

        // File downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnodor.lyodratrending.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralnodor.lyodratrending.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralnodor.lyodratrending.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralnodor.lyodratrending.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralnodor.lyodratrending.FileDownloader.broadcast.ERROR");
            // A broadcast matches only if every one of its categories is in the filter. Adding
            // CATEGORY_DEFAULT admits broadcasts that carry it, like those this class sends.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Starts empty, so no save counts as in progress.
            savingFilename = "";
        }

        // Loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // Updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnodor.lyodratrending.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralnodor.lyodratrending.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // Stop the file downloader listener
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Stop the saver listener
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        // Stop the loader listener
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // Stop the updater listener
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if it was modified
        saveIfChanged();
        // Stop the change listener
        if (cache != null) {
            // The same map can stay in the static cacheMaps and outlive this instance. Detaching
            // the listeners stops callbacks from reaching a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Release the cache
        cache = null;

        super.onDestroy();
    }

    /**
     * Called when the system's low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * Called when the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralnodor.lyodratrending.AudioCache.action.START")) {

        }
        else if (action.equals("com.ralnodor.lyodratrending.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaving rejects the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Without ONLY_IF_CHANGED the cache is saved unconditionally. With it, the cache is
            // saved only when there has been activity since the last acknowledged save started.
            if (!intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                save(filename);
        }
        else if (action.equals("com.ralnodor.lyodratrending.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
            // Same fallback as for saving. load ignores empty names.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            load(filename);
        }
        else if (action.equals("com.ralnodor.lyodratrending.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.ralnodor.lyodratrending.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ralnodor.lyodratrending.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // The service is not restarted if it is killed, and undelivered start intents are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Called when all clients have unbound from this service
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind() is called when a client binds again
        return true;
    }

    /**
     * Called when the service's task is removed
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private int activeDownloads;

    // Filename of the currently active cache file
    String currentFilename = "";

    // Filename of the cache file currently loading/saving
    private String loadingFilename;
    private String savingFilename;
    // Filename of the next cache file to load
    private String queuedFilename = "";

    // Time at which any activity occurred (download, cache item update, etc.)
    private long lastActivityTime;
    // Time at which the cache was last saved
    private long lastSavedTime;
    // Time at which the save in progress started
    private long savingStartTime;

    /**
     * Shared by the foreground notification and the progress updates.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Turns delete results from the map into DELETED or ERROR broadcasts keyed by the item key.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order. cacheDeleteListener above is already set here, but
     * cacheStatusListener is declared further down and is still null, which is why onCreate
     * attaches it separately.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);

    // Maximum number of items this cache will hold
    static int getCacheCapacity() {
        return 1024;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Downloads started by download() are tagged with currentFilename as it was at that
            // moment. If the active cache changes mid-download, the later broadcasts for that
            // download count as not selected.
            boolean isSelected = false;
            // Is this for the currently active cache?
            String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename))
                isSelected = true;
            // Download in progress
            if ("com.ralnodor.lyodratrending.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the active cache or items this cache holds
                    if (isSelected || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralnodor.lyodratrending.extra.TO_PATH");
                        // Always update cache to track status
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Add to the list of downloads this service is tracking
                        addPendingDownload(fromUri);
                        // Rebroadcast as an AudioCache broadcast
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Download complete
            if ("com.ralnodor.lyodratrending.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the active cache or items this cache holds
                    if (isSelected || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralnodor.lyodratrending.extra.TO_PATH");
                        // Always update cache to track status
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay if needed
                        if (intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Is this download counted among the active downloads of this service?
                        boolean showNotification = isSelected || isPending(fromUri);
                        // Clean up the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Rebroadcast as an AudioCache broadcast
                        broadcastDownloaded(fromUri, toPath);
                        // If there are no more downloads being executed by this service
                        if (showNotification && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Trigger a cache save, if anything changed
                            saveIfChanged();
                            // Switch from a foreground service to a background service
                            stopForeground(true);
                        }
                    }
                    // For any download that isn't for the active cache file, have AudioCacheUpdater
                    // record it in that cache file
                    if (!isSelected) {
                        String toPath = intent.getStringExtra("com.ralnodor.lyodratrending.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Pass along all the original extras
                            Intent savedIntent = new Intent("com.ralnodor.lyodratrending.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            savedIntent.putExtras(intent.getExtras());
                            savedIntent.putExtra("com.ralnodor.lyodratrending.extra.AUDIO_CACHE_FILENAME", filename);
                            savedIntent.putExtra("com.ralnodor.lyodratrending.extra.KEY", fromUri);
                            savedIntent.putExtra("com.ralnodor.lyodratrending.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, savedIntent);
                        }
                    }
                }
            }
            // Progress has been made
            else if ("com.ralnodor.lyodratrending.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the active cache or items this cache holds
                    if (isSelected || cache.hasItem(fromUri)) {
                        // Update progress
                        long progressBytes = intent.getLongExtra("com.ralnodor.lyodratrending.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ralnodor.lyodratrending.extra.TOTAL_BYTES", 0);
                        // Get name of item downloading
                        String toPath = intent.getStringExtra("com.ralnodor.lyodratrending.extra.TO_PATH");
                        String filenameText = "";
                        if (toPath != null) {
                            filenameText = toPath;
                            // Get filename portion
                            int start = filenameText.lastIndexOf('/');
                            if (start < 0) start = filenameText.lastIndexOf('\\');
                            if (start >= 0) filenameText = filenameText.substring(start + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Display/update a service-level notification for this progress
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }
            // Download was cancelled
            else if ("com.ralnodor.lyodratrending.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the active cache or items this cache holds
                    if (isSelected || cache.hasItem(fromUri)) {
                        // Update status
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Is this download counted among the active downloads of this service?
                        boolean showNotification = isSelected || isPending(fromUri);
                        // Clean up the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // If there are no more downloads being executed by this service
                        if (showNotification && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Trigger a cache save, if anything changed
                            saveIfChanged();
                            // Switch from a foreground service to a background service
                            stopForeground(true);
                        }
                    }
                }
            }
            // Download error occurred
            else if ("com.ralnodor.lyodratrending.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the active cache or items this cache holds
                    if (isSelected || cache.hasItem(fromUri)) {
                        // Update status
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // Propagate the error message
                        String errorMessage = intent.getStringExtra("com.ralnodor.lyodratrending.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(errorMessage);
                        else
                            broadcastError();
                        // Is this download counted among the active downloads of this service?
                        boolean showNotification = isSelected || isPending(fromUri);
                        // Clean up the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // If there are no more downloads being executed by this service
                        if (showNotification && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Trigger a cache save, if anything changed
                            saveIfChanged();
                            // Switch from a foreground service to a background service
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache saved
            if ("com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Is this for the cache being saved?
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                // Only acknowledgements for the filename being saved count. Replies for any other
                // file are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds what changed up to its start; changes after that stay unsaved.
                    lastSavedTime = savingStartTime;
                    // Rebroadcast as an AudioCache broadcast
                    broadcastSaved(filename);
                    // Mark this cache as no longer processing
                    savingFilename = "";
                    // If another load has been queued, load it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // Saving cancelled
            else if ("com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Is this for the cache being saved?
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast as an AudioCache broadcast
                    broadcastCancelled(filename);
                    // Mark this cache as no longer processing
                    savingFilename = "";
                    // If another load has been queued, load it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // Saving error occurred
            else if ("com.ralnodor.lyodratrending.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Is this for the cache being saved?
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast as an AudioCache broadcast
                    broadcastError();
                    // Mark this cache as no longer processing
                    savingFilename = "";
                    // If another load has been queued, load it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache loaded
            if ("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge a non-active cache into the active one and delete its file
                    if (intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                        if (!filename.equals(currentFilename) && loadedCache != null) {
                            loadedCache.deleteListener = cacheDeleteListener;
                            loadedCache.statusListener = cacheStatusListener;
                            if (loadedCache != cache && cache != null)
                                loadedCache.merge(cache);
                            cache = loadedCache;
                            // currentFilename now maps to the merged map, and the entry under the
                            // loaded filename is removed further down.
                            putCache(currentFilename, cache);
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of deleting the old cache file is ignored.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // nothing
                                    }
                                }).execute(path);
                            }
                            // Writes notfound_<filename> = true into the "AudioCacheService"
                            // preferences.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    // Is this for the active cache?
                    else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after selectCache. If no map is
                        // registered for this filename, the load() inside selectCache sees the
                        // file as still loading and does not start a second loader.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            // Loading cancelled
            else if ("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Is this for the cache being loaded?
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                // Cancellations for a file other than the one now loading are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Rebroadcast as an AudioCache broadcast
                    broadcastCancelled(filename);
                    // Mark this cache as no longer processing
                    loadingFilename = "";
                }
            }
            // Cache file not found
            else if ("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                // If this is for a non-active (pending delete) cache...
                if (intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                // Otherwise this is for the active cache...
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Rebroadcast as an AudioCache broadcast
                        broadcastError();
                        // Mark this cache as no longer processing
                        loadingFilename = "";
                    }
                }
            }
            // Loading error occurred
            else if ("com.ralnodor.lyodratrending.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FILENAME");
                // If this is for a non-active (pending delete) cache, do nothing
                if (!intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Rebroadcast as an AudioCache broadcast
                        broadcastError();
                        // Mark this cache as no longer processing
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Item recorded in a non-active cache file
            if ("com.ralnodor.lyodratrending.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralnodor.lyodratrending.extra.KEY");
                // Keys the active cache holds were already broadcast and autoplayed in
                // FileDownloaderReceiver.
                if (key != null && key.length() > 0 && (isPending(key) || !cache.hasItem(key))) {
                    String path = intent.getStringExtra("com.ralnodor.lyodratrending.extra.PATH");
                    // Autoplay if needed
                    if (intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Only keys still pending get here: downloads tagged with another cache file
                    // that the active cache does not hold. Keys the active cache holds were
                    // already removed and counted down in FileDownloaderReceiver. The return keeps
                    // DOWNLOADED from being broadcast twice.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            }
            // Update cancelled
            else if ("com.ralnodor.lyodratrending.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralnodor.lyodratrending.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
            // Update error occurred
            else if ("com.ralnodor.lyodratrending.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralnodor.lyodratrending.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Shared by every instance of the service and keyed by cache filename. It is created on first
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty or null filenames are ignored. Passing a null map removes the entry for that filename.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // apply() writes to disk asynchronously.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty filename or one with no registered map.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0)
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        return cache;
    }

    /**
     * Start saving the cache unless this filename is already being saved
     */
    private void startSaving(String filename, AudioCacheMap saveCache) {
        // Skips the request when this filename is already being saved, when the filename is empty,
        // or when there is no map.
        if (filename != null
                && filename.length() > 0
                && saveCache != null
                && !filename.equals(savingFilename)
        ) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Store the cache so that it can be looked up by its filename
            putCache(filename, saveCache);
            saveIntent.putExtra("com.ralnodor.lyodratrending.extra.FILENAME", filename);
            // Set before starting the saver so that the SAVED, CANCELLED or ERROR acknowledgement
            // matches in AudioCacheSaverReceiver.
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();

            // On Android O and later, a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Check if there have been any updates to the cache since the last save, and
     * start saving if so.
     */
    private void saveIfChanged() {
        // Save the cache, if anything changed
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * @return true if it appears the cache contains unsaved data
     */
    private boolean hasUnsavedChanges() {
        // Both times are in milliseconds and start at 0. For example, a status change at 1000 and
        // an acknowledged save started at 1500 give false; another change at 1600 gives true. A
        // fresh service reports no unsaved changes until its first status change.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * @return the notification builder, created on first use
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the "audio_cache" channel created in onCreate.
            // setOnlyAlertOnce keeps repeated progress updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /*
     * Holds a list of downloads that have been initiated by this service
     */
    private Set<String> pendingDownloads;

    /**
     * The set is created on demand and set back to null once empty. isPending treats null as
     * "nothing pending".
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    // One download of this service is over; leave the foreground once none is left
    private void finishDownload() {
        // Uses the same zero clamp and shutdown steps as the terminal branches of
        // FileDownloaderReceiver.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Trigger a cache save, if anything changed
            saveIfChanged();
            // Switch from a foreground service to a background service
            stopForeground(true);
        }
    }

    // Listens for any status changes to the cache
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Every status change marks the cache as unsaved, which is what saveIfChanged and
            // ONLY_IF_CHANGED test.
            lastActivityTime = System.currentTimeMillis();

            // Relay status changes directly through broadcaster
            Intent intent = new Intent();
            intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as the enum constant's name, so receivers must convert it back by
            // name.
            intent.putExtra("com.ralnodor.lyodratrending.extra.STATUS", status.name());
            intent.putExtra("com.ralnodor.lyodratrending.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    private AudioCacheApi.StatusListener statusListener;

    final void save(String filename) {
        // Start saving the active cache under this filename
        startSaving(filename, cache);
    }

    /**
     * Make the cache of the given filename the active cache, loading it if it isn't in memory
     * @param filename the cache file to activate
     * @param saveCurrent whether to merge the currently active cache into it
     */
    final void selectCache(String filename, boolean saveCurrent) {
        // If no map is in memory yet, a fresh empty map becomes active at once and is registered
        // under filename before loading starts. When LOADED arrives, selectCache runs again and
        // uses whatever map is registered under this filename by then. With saveCurrent false, the
        // previous active map's items are not carried over. currentFilename is updated on both
        // paths.
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            load(filename);
        }
        else {
            loadedCache.deleteListener = cacheDeleteListener;
            loadedCache.statusListener = cacheStatusListener;
            if (saveCurrent && cache != null && loadedCache != cache)
                loadedCache.merge(cache);
            // Activate
            cache = loadedCache;
        }
        currentFilename = filename;
    }

    final void load(String filename) {
        // Start loading the cache unless it is already loading
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ralnodor.lyodratrending.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started with startService, not as a foreground service, unlike the saver and the
            // updater.
            startService(loadIntent);

            // If the currently queued filename is the same as this filename, then nuke it
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The FILE extra is sent empty when there is no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FILE", message);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralnodor.lyodratrending.extra.FILE", fromUri);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnodor.lyodratrending.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnodor.lyodratrending.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnodor.lyodratrending.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnodor.lyodratrending.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralnodor.lyodratrending.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnodor.lyodratrending.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return True if the item is currently being downloaded by this service
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    @Override
    public void setItemProgress(final String key, int percent) {
        if (cache != null)
            cache.setProgress(key, percent);
    }

    @Override
    public void setItemStatusProgress(final String key, int percent, final CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatusAndProgress(key, percent, status);
    }

    @Override
    public void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    @Override
    public boolean deleteItem(final String key) {
        // Delete the cached file of this key, if valid
        if (cache != null && key != null && key.length() > 0) {
            // If the file is in the cache...
            if (cache.isCached(key)) {
                String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    // The file has been deleted
                                    cache.setDownloaded(key, false);

                                    cache.setStatus(key, CacheItem.CacheStatus.READY);

                                    // Done
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }
                    else {
                        // The file is already gone
                        cache.setDownloaded(key, false);

                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean download(String key, boolean isReDownload, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        // Do nothing if the item is already being downloaded
        if (isPending(key))
            return true;

        // Upgrade to a foreground service while downloading
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);

        // Start downloading this file at the specified key, if valid
        if (cache != null && key != null && key.length() > 0) {
            // If the file is in the cache, and not being redownloaded...
            if (!isReDownload && cache.isCached(key)) {
                String path = cache.getPath(key);
                // The cache can list a path whose file has since been removed. In that case the
                // item is downloaded again.
                if (new File(path).exists()) {
                    // Update status
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    // Done
                    broadcastAlreadyInCache(key, path);
                    finishDownload();
                    return true;
                }
            }
            // If internet is available
            if (NetworkUtils.isConnected()) {
                // Set status
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // Make sure our cache directory is there
                File path = new File(cache.getDirectory());
                path.mkdirs();
                // Get a filename to save this file to
                String filename = cache.generateFilename(key);

                // Register that we need to track this item regardless of the currently active cache
                cache.setFilename(key, filename);

                // Start downloading in a "service"
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralnodor.lyodratrending.extra.FROM_URI", key);
                intent.putExtra("com.ralnodor.lyodratrending.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.ralnodor.lyodratrending.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY", autoPlay);
                // Tags the download with the active cache file so that FileDownloaderReceiver can
                // tell later whether that cache is still active.
                intent.putExtra("com.ralnodor.lyodratrending.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ralnodor.lyodratrending.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayPendingIntent != null)
                    intent.putExtra("com.ralnodor.lyodratrending.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                intent.putExtra("com.ralnodor.lyodratrending.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.ralnodor.lyodratrending.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);

                addPendingDownload(key);

                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Upgrade to a foreground service when there are items being downloaded
     */
    private void showForeground(Notification notification) {
        // Each call adds one to activeDownloads. startForeground with the same id replaces the
        // current notification.
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // With no cache, for example after onDestroy, these getters return empty values instead of
        // throwing.
        return CacheItem.empty();
    }

    @Override
    public boolean isItemReady(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public String getItemName(String key) {
        if (cache != null) {
            return cache.getName(key);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            // The flag passed here sets the item's downloaded flag.
            cache.setDownloaded(key, flag);
        }
    }

}
