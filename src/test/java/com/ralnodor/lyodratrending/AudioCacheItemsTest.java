/*
 * Exercises the audio cache under Robolectric, both through the bound AudioCacheService seen as an
 * AudioCacheApi and through AudioCacheMap directly. The tests cover item status, progress and
 * flags, file naming, deletion by a DELETE intent, eviction when the capacity is reached, and the
 * map's merge and naming rules. Each test begins in setUp, which clears static state before
 * starting and binding a fresh service, so maps and receivers do not carry over from earlier
 * tests. A Broadcasts recorder is registered before the call that sends, and idle or waitFor
 * delivers the broadcasts before any assertion.
 */
package com.ralnodor.lyodratrending;

import static com.ralnodor.lyodratrending.TestHost.CACHE_BROADCAST;
import static com.ralnodor.lyodratrending.TestHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheItemsTest {

    /**
     * The two URLs differ only in their last path segment, which becomes the item name checked
     * below, such as a.mp3.
     */
    private static final String URL_A = "http://127.0.0.1:1/music/a.mp3";
    private static final String URL_B = "http://127.0.0.1:1/music/b.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * reset runs before the service starts so that the new service, and the receivers registered
     * later, begin from cleared static state.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        controller = TestHost.startCacheService();
        service = TestHost.bind(controller);
    }

    // A cached item of URL_A whose file exists
    private File cachedFile() throws Exception {
        // download creates the item and gives it a path, createNewFile puts a real file there, and
        // the flag marks the item cached; createNewFile returns false, failing the test, if a file
        // of that name was left behind.
        service.download(URL_A, false, false, null);
        File file = new File(service.getItemPath(URL_A));
        assertTrue(file.createNewFile());
        service.setItemFlag(URL_A, true);
        return file;
    }

    @Test
    public void itemCallsSetAndReadItems() {
        // The receiver is registered before the setters so their STATUS_CHANGE broadcasts are
        // caught; idle then delivers them.
        TestHost.Broadcasts broadcasts = new TestHost.Broadcasts(CACHE_BROADCAST + "STATUS_CHANGE");
        AudioCacheApi api = service;

        api.setItemStatus(URL_A, CacheItem.CacheStatus.DOWNLOADING);
        api.setItemProgress(URL_A, 40);
        // Of the four calls, only the two that set a status lead to a STATUS_CHANGE broadcast, as
        // the count of 2 below shows.
        api.setItemStatusProgress(URL_B, 100, CacheItem.CacheStatus.DOWNLOADED);
        api.setItemFlag(URL_B, true);
        TestHost.idle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADING, api.getItem(URL_A).status);
        assertEquals(40, api.getItem(URL_A).progress);
        assertEquals(100, api.getItem(URL_B).progress);
        // Ready only means the item is known; cached follows the flag set on URL_B, not URL_A's
        // DOWNLOADING status.
        assertTrue(api.isItemReady(URL_A));
        assertFalse(api.isItemCached(URL_A));
        assertTrue(api.isItemCached(URL_B));
        List<Intent> changes = broadcasts.withAction(CACHE_BROADCAST + "STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL_A, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));

        // A download gives the item its file in the cache directory
        api.downloadItem(URL_A);
        // The name is the URL's last path segment, and the path is that name inside the cache
        // directory, which lies under the app's cache dir.
        assertEquals("a.mp3", api.getItemName(URL_A));
        assertEquals(new File(api.getCacheDirectory(), "a.mp3").getPath(), api.getItemPath(URL_A));
        assertTrue(api.getCacheDirectory().startsWith(TestHost.app().getCacheDir().getPath()));

        // An unknown URL is not ready, and getItem returns an item with an empty key rather than
        // null, so getItemPath also yields an empty string.
        assertFalse(api.isItemReady("http://127.0.0.1:1/never"));
        assertEquals("", api.getItem("http://127.0.0.1:1/never").key);
        assertEquals("", api.getItemPath("http://127.0.0.1:1/never"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final File file = cachedFile();
        TestHost.Broadcasts broadcasts = new TestHost.Broadcasts(CACHE_BROADCAST + "DELETED");
        // Deleting a local file needs no network
        shadowOf((ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // DELETE arrives as a second start command, with startId 2 after START's 1; the file is
        // deleted off the main thread, so the test waits for the DELETED broadcast.
        controller.withIntent(new Intent("com.ralnodor.lyodratrending.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", URL_A)).startCommand(0, 2);
        TestHost.waitFor(() -> !broadcasts.received.isEmpty());

        assertFalse(file.exists());
        // After an explicit delete the item stays in the map as READY with its cached flag
        // cleared; eviction in the next test removes it entirely.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(URL_A).status);
        assertFalse(service.isItemCached(URL_A));
        Intent deleted = broadcasts.last(CACHE_BROADCAST + "DELETED");
        assertEquals(URL_A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // An item that is not cached is left alone
        assertFalse(service.deleteItem(URL_A));
        assertFalse(service.deleteItem(URL_B));
    }

    @Test
    public void fullCacheDeletesTheLeastRecentlyUsedFile() throws Exception {
        final File file = cachedFile();
        TestHost.Broadcasts broadcasts = new TestHost.Broadcasts(CACHE_BROADCAST + "DELETED");
        // Adds capacity - 1 more uncached items, so with URL_A the map is exactly full; for a
        // capacity of 5, keys /1 to /4 are added and nothing is evicted yet.
        for (int i = 1; i < AudioCacheService.getCacheCapacity(); i++)
            service.setItemFlag("http://127.0.0.1:1/" + i, false);
        TestHost.idle();
        assertTrue(file.exists());

        // One item past capacity evicts URL_A, the least recently used; its file is deleted on
        // another thread, and the DELETED broadcast ends the wait.
        service.setItemFlag(URL_B, false);
        TestHost.waitFor(() -> !broadcasts.received.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isItemReady(URL_A));
        assertEquals(URL_A, broadcasts.last(CACHE_BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapRules() throws Exception {
        // Capacity 2, so a third key evicts one of the first two.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setFilename(URL_A, "a.mp3");
        map.setFilename(URL_B, "b.mp3");

        // Merging replaces items with the same key and keeps the others
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setFilename(URL_B, "b_1.mp3");
        map.merge(other);
        assertEquals("a.mp3", map.getName(URL_A));
        assertEquals("b_1.mp3", map.getName(URL_B));

        // A new name clashes with no file in the directory and no other item
        File directory = new File(map.getDirectory());
        assertTrue(directory.mkdirs());
        assertTrue(new File(directory, "c.mp3").createNewFile());
        // c.mp3 already exists on disk and a.mp3 is taken by URL_A's item, so each gets the _1
        // suffix.
        assertEquals("c_1.mp3", map.generateFilename("http://127.0.0.1:1/other/c.mp3"));
        assertEquals("a_1.mp3", map.generateFilename("http://127.0.0.1:1/other/a.mp3"));

        // Reading an item makes it recently used, so the other one is evicted
        map.getItem(URL_A);
        map.setStatus("http://127.0.0.1:1/c.mp3", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.hasItem(URL_A));
        assertFalse(map.hasItem(URL_B));
        // The item for URL_A still has READY, the status that setFilename left it with.
        assertSame(CacheItem.CacheStatus.READY, map.getItem(URL_A).status);
    }
}
