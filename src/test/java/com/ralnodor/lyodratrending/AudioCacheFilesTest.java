/*
 * Tests how AudioCacheService saves and loads its map files. SAVE_CACHE and LOAD_CACHE commands
 * queue AudioCacheSaver and AudioCacheLoader services. Their results return as SAVED, LOADED or
 * ERROR broadcasts, and as state read through the service or through AudioCacheMap.readFile. The
 * cases are saving the selected file and the ONLY_IF_CHANGED option, loading a saved or missing
 * file, merging an older file into the current one and deleting it, and saving when the service is
 * destroyed.
 */
package com.ralnodor.lyodratrending;

import static com.ralnodor.lyodratrending.TestHost.CACHE_BROADCAST;
import static com.ralnodor.lyodratrending.TestHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    /**
     * The URLs serve only as map keys; none of these tests fetches them.
     */
    private static final String URL_A = "http://127.0.0.1:1/music/a.mp3";
    private static final String URL_B = "http://127.0.0.1:1/music/b.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestHost.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        controller = TestHost.startCacheService();
        service = TestHost.bind(controller);
        broadcasts = new TestHost.Broadcasts(CACHE_BROADCAST + "SAVED", CACHE_BROADCAST + "LOADED", CACHE_BROADCAST + "ERROR");
    }

    // Selects a cache file that does not exist yet, as a client starting afresh does
    private void selectNewCache(String filename) throws Exception {
        service.selectCache(filename, false);
        // Runs the load that the selection queued, then clears the broadcasts so that later checks
        // see only what the test itself causes.
        TestHost.runNextService();
        broadcasts.received.clear();
    }

    // A file as AudioCacheSaver writes it, holding URL_B cached as b.mp3
    private static void writeCacheFile(String filename) throws Exception {
        // Writes the file directly through AudioCacheMap, without going through the service.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename(URL_B, "b.mp3");
        map.setDownloaded(URL_B, true);
        map.writeFile(TestHost.app(), filename);
    }

    @Test
    public void saveCacheWritesTheSelectedFile() throws Exception {
        selectNewCache("saved");
        service.setItemStatus(URL_A, CacheItem.CacheStatus.READY);
        service.setItemFlag(URL_B, true);

        // Each startCommand uses a new start id, here 2 after the start in TestHost.
        controller.withIntent(new Intent("com.ralnodor.lyodratrending.AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        Intent save = shadowOf(TestHost.app()).getNextStartedService();
        // The saver runs by hand, so that a change can fall between the file being written and the
        // reply being handled.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A change after the file is written and before the saver's reply is delivered
        Thread.sleep(2);
        service.setItemStatus(URL_B, CacheItem.CacheStatus.DOWNLOADED);
        TestHost.idle();

        assertEquals("saved", broadcasts.last(CACHE_BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.readFile(TestHost.app(), "saved");
        assertTrue(saved.hasItem(URL_A));
        // The file holds the state from before the change at the next step.
        assertTrue(saved.isCached(URL_B));

        Intent onlyIfChanged = new Intent("com.ralnodor.lyodratrending.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // The first ONLY_IF_CHANGED save runs, because of the change made after the earlier save.
        // The second finds nothing new and starts no service.
        controller.withIntent(onlyIfChanged).startCommand(0, 3);
        TestHost.runNextService();
        controller.withIntent(onlyIfChanged).startCommand(0, 4);
        assertNull(shadowOf(TestHost.app()).peekNextStartedService());
    }

    @Test
    public void selectCacheLoadsASavedFile() throws Exception {
        writeCacheFile("saved");

        service.selectCache("saved", false);
        TestHost.runNextService();

        assertTrue(service.isItemCached(URL_B));
        // The item's path is the cache directory joined with the filename stored in the map.
        assertEquals(new File(service.getCacheDirectory(), "b.mp3").getPath(), service.getItemPath(URL_B));
        assertEquals("saved", broadcasts.last(CACHE_BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        // Without FILENAME the current file loads again
        controller.withIntent(new Intent("com.ralnodor.lyodratrending.AudioCache.action.LOAD_CACHE")).startCommand(0, 2);
        // The queued loader carries the name of the currently selected file.
        assertEquals("saved", TestHost.runNextService().getStringExtra(EXTRA + "FILENAME"));

        // No such file
        broadcasts.received.clear();
        service.selectCache("missing", false);
        TestHost.runNextService();
        // A missing file produces one ERROR, and the items of the previous file are no longer
        // ready.
        assertEquals(1, broadcasts.withAction(CACHE_BROADCAST + "ERROR").size());
        assertFalse(service.isItemReady(URL_B));
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderFile() throws Exception {
        selectNewCache("current");
        service.setItemStatus(URL_A, CacheItem.CacheStatus.READY);
        writeCacheFile("older");

        Intent load = new Intent(TestHost.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader is run by hand. Since the merge finishes asynchronously, waitFor polls until
        // the older file has been deleted.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        TestHost.waitFor(() -> !TestHost.app().getFileStreamPath("older").exists());

        // The merge keeps the current item and adds the older file's item, and "older" no longer
        // has an open cache.
        assertTrue(service.isItemReady(URL_A));
        assertTrue(service.isItemCached(URL_B));
        assertTrue(AudioCacheService.getCache("current").isCached(URL_B));
        assertNull(AudioCacheService.getCache("older"));
        // The merged and deleted file is marked in the service's preferences under notfound_ plus
        // its name.
        assertTrue(TestHost.app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older", false));
        assertEquals("older", broadcasts.last(CACHE_BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void stopSavesAChangedCache() throws Exception {
        selectNewCache("stopped");
        service.setItemFlag(URL_B, true);
        service.setItemStatus(URL_B, CacheItem.CacheStatus.DOWNLOADED);

        // Destroying the service queues a save of the changed cache; running that save writes the
        // file.
        controller.destroy();
        TestHost.runNextService();

        assertTrue(AudioCacheMap.readFile(TestHost.app(), "stopped").isCached(URL_B));
    }
}
