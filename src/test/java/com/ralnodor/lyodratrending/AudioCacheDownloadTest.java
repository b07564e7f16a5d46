/*
 * Tests the download path of AudioCacheService against a small HTTP server on the loopback
 * address. The service queues FileDownloader intents, TestHost.runNextService runs them, and the
 * results come back both as broadcasts recorded by TestHost.Broadcasts and as cache state read
 * from the service. The cases are queued downloads with a progress notification and autoplay
 * PendingIntents, an already cached item, an empty key, a 404 reply and being offline. A further
 * case is a download that finishes after the client has switched cache files. FileDownloader is
 * also driven directly, to check that it rejects an unacceptable MIME type and an existing file.
 */
package com.ralnodor.lyodratrending;

import static com.ralnodor.lyodratrending.TestHost.CACHE_BROADCAST;
import static com.ralnodor.lyodratrending.TestHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * The one body served for every path that is answered, so downloaded files can be compared
     * with it byte for byte.
     */
    private static final byte[] AUDIO = "not really audio, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestHost.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Serves /audio/* as audio, /page as HTML and nothing else
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.startsWith("/audio/");
            if (audio || path.equals("/page")) {
                exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
                // The declared length equals the body size, so the client receives a fixed-length
                // response.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(AUDIO);
                }
            }
            else {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Every test starts with the service started and bound, and with a listener for the four
        // cache actions it checks.
        controller = TestHost.startCacheService();
        service = TestHost.bind(controller);
        broadcasts = new TestHost.Broadcasts(CACHE_BROADCAST + "DOWNLOADING", CACHE_BROADCAST + "DOWNLOADED",
                CACHE_BROADCAST + "ALREADY_IN_CACHE", CACHE_BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test creates a new server.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static PendingIntent autoplayIntent() {
        // An immutable broadcast with the action test.AUTOPLAY, so each time the service fires it
        // can be counted.
        return PendingIntent.getBroadcast(TestHost.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private static int autoplaysSent() {
        int sent = 0;
        // Counts every broadcast the app has sent since the test began, so the number is
        // cumulative and never reset between checks.
        for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(intent.getAction()))
                sent++;
        return sent;
    }

    @Test
    public void downloadFetchesIntoTheCache() throws Exception {
        String first = url("/audio/first.mp3");
        String second = url("/audio/second.mp3");
        // Two downloads are queued, and each runs only when runNextService is called.
        assertTrue(service.download(first, false, true, autoplayIntent()));
        assertTrue(service.download(second, false, true, autoplayIntent()));

        TestHost.runNextService();
        NotificationManager notificationManager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // After the first run, the progress notification names the first item by the last segment
        // of its path.
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals("first.mp3", progress.extras.getString(NotificationCompat.EXTRA_TEXT));
        TestHost.runNextService();

        for (String url : new String[] {first, second}) {
            assertTrue(service.isItemCached(url));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        }
        // Both downloads announced DOWNLOADING. They ran in queue order, so the first DOWNLOADED
        // broadcast belongs to the first URL.
        assertEquals(2, broadcasts.withAction(CACHE_BROADCAST + "DOWNLOADING").size());
        Intent downloaded = broadcasts.withAction(CACHE_BROADCAST + "DOWNLOADED").get(0);
        assertEquals(first, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(first), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Each download's PendingIntent was sent once.
        assertEquals(2, autoplaysSent());

        // Already cached
        assertTrue(service.downloadItem(first));
        // No service has to run: after idling, the ALREADY_IN_CACHE broadcast has arrived and the
        // service has left the foreground.
        TestHost.idle();
        assertEquals(first, broadcasts.last(CACHE_BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Nothing to fetch
        assertFalse(service.downloadItem(""));
        // An empty key returns false before any downloader is started.
        assertNull(shadowOf(TestHost.app()).peekNextStartedService());

        // Not served
        service.downloadItem(url("/missing.mp3"));
        // The server answers 404, and the ERROR broadcast's FILE extra carries that code, while
        // the item's status becomes ERROR.
        TestHost.runNextService();
        assertTrue(broadcasts.last(CACHE_BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url("/missing.mp3")).status);

        // Offline
        shadowOf((ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the request is refused at once and the service leaves the
        // foreground.
        assertFalse(service.downloadItem(url("/audio/third.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is requested while "older" is selected, and its result is delivered after
        // "newer" has been selected.
        String key = url("/audio/other.mp3");
        service.selectCache("older", false);
        // Drops the loader that the selection queued, so the next started service is the download.
        shadowOf(TestHost.app()).clearStartedServices();
        service.download(key, false, true, autoplayIntent());

        // The download ends after the client has selected another cache file
        Intent download = shadowOf(TestHost.app()).getNextStartedService();
        // The downloader runs by hand, so that the cache can be switched between the download
        // finishing and its result being handled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        service.selectCache("newer", false);
        // Drops the loader that the second selection queued, leaving only the update that the
        // download's result causes.
        shadowOf(TestHost.app()).clearStartedServices();
        TestHost.idle();
        // Idling alone does not produce DOWNLOADED; the result first has to pass through the
        // queued update service.
        assertTrue(broadcasts.withAction(CACHE_BROADCAST + "DOWNLOADED").isEmpty());

        Intent update = TestHost.runNextService();

        // The update is an AudioCacheUpdater, and it records the item in "older", both in the open
        // cache and in its file.
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        assertTrue(AudioCacheService.getCache("older").isCached(key));
        assertTrue(AudioCacheMap.readFile(TestHost.app(), "older").isCached(key));
        assertEquals(key, broadcasts.last(CACHE_BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // Autoplay fires once, and the item is not ready in "newer", the cache selected now.
        assertEquals(1, autoplaysSent());
        assertFalse(service.isItemReady(key));
    }

    @Test
    public void downloaderErrors() throws Exception {
        // Listens for FileDownloader's own ERROR action rather than the cache service's.
        TestHost.Broadcasts results = new TestHost.Broadcasts("com.ralnodor.lyodratrending.FileDownloader.broadcast.ERROR");
        File file = new File(TestHost.app().getCacheDir(), "page.mp3");
        Intent intent = new Intent(TestHost.app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/page"))
                .putExtra(EXTRA + "TO_PATH", file.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        // A single downloader instance handles both calls below.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();

        // An unacceptable type leaves no file
        downloader.onHandleIntent(intent);
        TestHost.idle();
        assertFalse(file.exists());
        assertTrue(results.last("com.ralnodor.lyodratrending.FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        // An existing file is not overwritten without OVERWRITE
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A one-byte file, so that any overwrite would change the length checked below.
            out.write(1);
        }
        // putExtra changes the same intent and replaces only FROM_URI. TO_PATH and the MIME list
        // carry over, so only the existing file stands in the way.
        downloader.onHandleIntent(intent.putExtra(EXTRA + "FROM_URI", url("/audio/x.mp3")));
        TestHost.idle();
        assertEquals(1, file.length());
        // Two errors in all: the MIME rejection and the refusal to overwrite, which names the
        // audio URL.
        assertEquals(2, results.received.size());
        assertEquals(url("/audio/x.mp3"), results.last("com.ralnodor.lyodratrending.FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "FROM_URI"));
    }
}
