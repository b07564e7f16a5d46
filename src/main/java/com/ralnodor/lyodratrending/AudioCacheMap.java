/*
 * Keeps cache items in a LinkedHashMap in access order, so the first entry is always the least
 * recently used. When a put grows the map past its capacity, that first entry is dropped and its
 * downloaded file is deleted on a background task. Methods synchronize on the map and report
 * status changes only after leaving the lock. writeFile and readFile persist the items as a JSON
 * array in the same order.
 */
package com.ralnodor.lyodratrending;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items keyed by their URL, least recently used first. It holds at most its
 * capacity: the item pushed out has its file deleted and reported to deleteListener.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every put removes the entry it just added, so this map never keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    /**
     * true selects access order: get and put count as use, while containsKey and iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called by put after inserting. With capacity 2 holding a then b, putting c makes the
            // size 3, so a is evicted.
            if (size() <= capacity)
                return false;
            evict(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void evict(final CacheItem item) {
        // Items not downloaded or with no file name have nothing on disk and are dropped silently.
        if (!item.downloaded || item.filename.isEmpty())
            return;
        final String path = pathOf(item.filename);
        // The item is already out of the map when the listener hears the result, which arrives
        // later on the main thread.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (deleteListener != null)
                    deleteListener.onDeleted(item.key, path, success);
            }
        }).execute(path);
    }

    // Gets the item of this key, adding it if it is missing
    private CacheItem item(String key) {
        // Adding can evict the least recently used item, so a setter on an unknown key may delete
        // another item's file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new detached empty item and adds nothing. A found item is the
        // stored object itself, and this get makes it the most recently used.
        return item != null ? item : CacheItem.empty();
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Outside the lock, so a listener that blocks does not hold up the map.
        notifyStatus(key, status);
    }

    synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    void setStatusAndProgress(String key, int percent, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = percent;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /**
     * @return a name for the key's file that no file in the cache directory and no other item has
     */
    synchronized String generateFilename(String key) {
        // Example: a key ending in "/My Song.mp3?x=1" gives "My Song.mp3?x=1", then "My Song.mp3",
        // then "My_Song.mp3", with stem "My_Song" and extension ".mp3". A key with no slash is
        // used whole, since lastIndexOf returns -1.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // ".mp3" becomes "audio.mp3" and an empty name becomes "audio", so afterwards dot is
        // either -1 or at least 1.
        if (name.isEmpty() || name.startsWith("."))
            name = "audio" + name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        List<String> taken = new ArrayList<>();
        for (CacheItem item : items.values())
            taken.add(item.filename);
        String filename = name;
        // Names held by other items or by files on disk are skipped, giving "My_Song_1.mp3", then
        // "My_Song_2.mp3". The result is not recorded here; setFilename does that.
        for (int i = 1; taken.contains(filename) || new File(getDirectory(), filename).exists(); i++)
            filename = stem + "_" + i + extension;
        return filename;
    }

    synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    String getPath(String key) {
        String name = getName(key);
        return name.isEmpty() ? "" : pathOf(name);
    }

    private String pathOf(String filename) {
        return getDirectory() + File.separator + filename;
    }

    String getDirectory() {
        return new File(LyodraTrendingApp.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Adds the other map's items, replacing those with the same key.
     */
    void merge(AudioCacheMap other) {
        // Each lock is held alone: the other map's for the copy, this one's for the puts. The
        // items are shared objects, not copies, and puts past capacity evict this map's least
        // recently used items.
        List<CacheItem> otherItems;
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : otherItems)
                items.put(item.key, item);
        }
    }

    // The cache file format of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater: a JSON
    // array of items with their key, file name and downloaded flag, least recently used first.

    synchronized void writeFile(Context context, String filename) throws IOException {
        // Iteration follows access order, so the array is least recently used first and readFile
        // restores that order. Status and progress are not stored.
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values())
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("filename", item.filename)
                        .put("downloaded", item.downloaded));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @throws java.io.FileNotFoundException if the app has no file of this name
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, count);
        }
        // With no delete listener, items pushed out when the file holds more than the capacity
        // still have their files deleted, but this is not reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.filename = object.getString("filename");
                item.downloaded = object.getBoolean("downloaded");
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
