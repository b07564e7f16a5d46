/*
 * Drives PlaylistManager's intent handler directly for load, expand, save and cancel. The tests
 * check the local broadcasts it sends, the static current playlist it shares with AudioService,
 * and the status it records. Every action goes through handle, which runs onHandleIntent on the
 * test thread and then idles the main looper, so broadcasts reach the recorder before assertions.
 * setUp clears static state and the current playlist first, because both are static and would
 * otherwise carry over from one test to the next.
 */
package com.ralnodor.lyodratrending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All action and broadcast names below are built from this prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    private PlaylistManager manager;
    private TestHost.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The recorder is created after reset, since reset discards the LocalBroadcastManager
        // instance; a receiver registered before it would sit on the discarded manager.
        broadcasts = new TestHost.Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private static Playlist twoTracks() throws Exception {
        // The tests later check this playlist's id, name, its sort attribute and its tracks' media
        // files.
        return new Playlist("chart", "Top two", new JSONObject().put("sort", "rank"), null, null, null, Arrays.asList(
                new Playlist.Track("one.mp3", "One", "First", "song"),
                new Playlist.Track("two.mp3", "Two", "Second", "song")));
    }

    private void handle(String action, String filename) {
        handle(new Intent(action).putExtra(PlaylistManager.EXTRA_FILENAME, filename));
    }

    private void handle(Intent intent) {
        // The handler runs synchronously here, not on an IntentService worker, so its work is done
        // before idle delivers what it broadcast.
        manager.onHandleIntent(intent);
        TestHost.idle();
    }

    private String lastStatus(String broadcast) {
        // last fails the test if no broadcast with this action arrived.
        return broadcasts.last(PREFIX + broadcast).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        // PlaylistFile writes into the service's private files, where the load intent then finds
        // it by name.
        new Playlist.PlaylistFile(twoTracks()).save(manager, "chart.json");

        handle(PlaylistManager.createLoadIntent(manager, "chart.json"));

        Intent loaded = broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("chart.json", loaded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals("chart", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, current.tracks.size());
        assertEquals("two.mp3", current.tracks.get(1).mediaFile);
        assertEquals("rank", current.attributes.getString("sort"));
        // Loading hands the very same instance to AudioService.
        assertSame(current, AudioService.getPlaylist());

        // Older than the maximum age
        Thread.sleep(20);
        // The file was saved at least 20 ms earlier and the limit is 10 ms, so the load reports
        // STALE instead of loading.
        handle(new Intent(PlaylistManager.ACTION_LOAD)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "chart.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", lastStatus("broadcast.PLAYLIST_NOT_LOADED"));

        // A missing file gives NOT_FOUND, while an unparsable one gives ERROR_LOADING; both arrive
        // on PLAYLIST_NOT_LOADED.
        handle(PlaylistManager.ACTION_LOAD, "missing.json");
        assertEquals("NOT_FOUND", lastStatus("broadcast.PLAYLIST_NOT_LOADED"));

        try (OutputStream out = manager.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        handle(PlaylistManager.ACTION_LOAD, "broken.json");
        assertEquals("ERROR_LOADING", lastStatus("broadcast.PLAYLIST_NOT_LOADED"));

        // An empty filename is reported on the general ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        handle(PlaylistManager.ACTION_LOAD, "");
        assertEquals("ERROR_LOADING", lastStatus("broadcast.ERROR"));
    }

    private static Intent expandIntent() {
        // Four framework string arrays supply files, titles, descriptions and track types; the
        // test relies on the files array setting the track count and on the last track's title
        // coming out empty.
        return new Intent(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols);
    }

    @Test
    public void expandMakesATrackPerMediaFile() throws Exception {
        Playlist unexpanded = twoTracks();
        PlaylistManager.setCurrentPlaylist(unexpanded);
        String[] files = manager.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = manager.getResources().getStringArray(android.R.array.emailAddressTypes);

        handle(expandIntent()
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.json"));

        // Expanding keeps the id, the name and the very same attributes object but rebuilds the
        // tracks from the arrays; because a save flag and filename are set, it also writes the
        // file and broadcasts PLAYLIST_SAVED.
        assertEquals("chart", broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).mediaFile);
        assertEquals(titles[0], expanded.tracks.get(0).title);
        assertEquals("", expanded.tracks.get(files.length - 1).title);
        assertEquals("Top two", expanded.name);
        assertSame(unexpanded.attributes, expanded.attributes);
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals("expanded.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertTrue(manager.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // setUp left no current playlist, so saving fails with ERROR_SAVING and sends no
        // PLAYLIST_SAVED.
        handle(PlaylistManager.ACTION_SAVE, "chart.json");
        assertEquals("ERROR_SAVING", lastStatus("broadcast.ERROR"));
        assertTrue(broadcasts.withAction(PREFIX + "broadcast.PLAYLIST_SAVED").isEmpty());

        PlaylistManager.setCurrentPlaylist(twoTracks());
        handle(PlaylistManager.ACTION_SAVE, "chart.json");
        assertEquals("chart.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));

        PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared before loading so that the two tracks can only come from
        // the saved file.
        handle(PlaylistManager.createLoadIntent(manager, "chart.json"));
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistFile(twoTracks()).save(manager, "chart.json");
        PlaylistManager.setCurrentPlaylist(twoTracks());
        // CANCEL goes through onStartCommand rather than the handler, and it still affects both
        // later actions: each ends with its own ERROR status, which makes two ERROR broadcasts,
        // and nothing is loaded.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 1);

        handle(expandIntent());
        assertEquals("CANCELLED_EXPANDING", lastStatus("broadcast.ERROR"));
        handle(PlaylistManager.createLoadIntent(manager, "chart.json"));
        assertEquals("CANCELLED_LOADING", lastStatus("broadcast.ERROR"));
        assertEquals(2, broadcasts.withAction(PREFIX + "broadcast.ERROR").size());
        assertTrue(broadcasts.withAction(PREFIX + "broadcast.PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void statusFollowsTheActions() throws Exception {
        // Before any action in this test the recorded status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(manager));

        PlaylistManager.setCurrentPlaylist(twoTracks());
        handle(PlaylistManager.ACTION_SAVE, "chart.json");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(manager));
        assertFalse(PlaylistManager.isSavingOrExpanding(manager));

        // An expand without its array ids throws and stays EXPANDING
        try {
            handle(new Intent(PlaylistManager.ACTION_EXPAND));
        }
        catch (RuntimeException expected) {
            // Resources.NotFoundException
        }
        // All three queries count EXPANDING, so the one leftover state answers yes to each.
        assertTrue(PlaylistManager.isExpanding(manager));
        assertTrue(PlaylistManager.isLoadingOrExpanding(manager));
        assertTrue(PlaylistManager.isSavingOrExpanding(manager));

        // A later load replaces the EXPANDING state, so after NOT_FOUND the load-or-expand query
        // turns false.
        handle(PlaylistManager.ACTION_LOAD, "missing.json");
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(manager));
        assertFalse(PlaylistManager.isLoadingOrExpanding(manager));
    }
}
