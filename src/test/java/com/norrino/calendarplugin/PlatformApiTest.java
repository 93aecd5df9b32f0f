/*
 * Tests PlatformApi's paths, file reads and writes, URL encoding, bundled text, preferences, time
 * zones and downloads under Robolectric. Downloads run against a local HTTP server started for
 * each test, and their outcomes are read from the (id, status) pairs that ShadowPlatformApi
 * records in arrival order. Here status 0 follows a fresh download, 1 follows a not-modified
 * answer, 2 follows a malformed URL or a 300 reply, and 3 follows a broken transfer or a refused
 * connection.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {

    private Application app;
    private PlatformApi api;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The callback list is static and outlives each test, so it is emptied before any index
        // into it is used.
        ShadowPlatformApi.callbacks.clear();
        // As the host does: hand over the context, then create PlatformApi from the kept one.
        PlatformApi.setApplicationContext(app);
        api = new PlatformApi(ShadowPlatformApi.context);

        // /file sends ETag "v1" and answers 304 to If-Modified-Since or a matching If-None-Match;
        // /multiple always answers 300; /broken drops the connection partway through its body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            final String match = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since") || "\"v1\"".equals(match)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                // The declared length 4 matches the body "data".
                exchange.sendResponseHeaders(200, 4);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write("data".getBytes());
                }
            }
            exchange.close();
        });
        server.createContext("/multiple", exchange -> {
            exchange.sendResponseHeaders(300, -1);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // Length 0 selects a chunked body, so only the missing final chunk shows that the body
            // was cut short.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("part".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String cache(String name) {
        return new File(app.getCacheDir(), name).getPath();
    }

    private void awaitCallbacks(int count) throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so
        // that posted callbacks run. It returns without failing if the count is never reached,
        // which leaves a later index or assertion to fail.
        for (int i = 0; i < 500 && ShadowPlatformApi.callbacks.size() < count; ++i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int status(int index) {
        // Index 1 of each recorded pair is the status, and index 0 is the id.
        return ShadowPlatformApi.callbacks.get(index)[1];
    }

    @Test
    public void contextHandOverReachesBothClasses() {
        Localization.setApplicationContext(app);
        // Both classes are built only from the contexts the shadows kept, so these results show
        // the handover reached each one.
        assertEquals(cache("x"), new PlatformApi(ShadowPlatformApi.context).combineCachePath("x"));
        assertEquals("Hello", new Localization(ShadowLocalization.context).localize("hi"));
    }

    @Test
    public void composesPaths() {
        assertEquals("/data/cache/a.txt", api.combinePath("/data/cache", "a.txt"));
        assertEquals(cache("a.txt"), api.combineCachePath("a.txt"));
        // Cache and temp paths both resolve into the app's cache directory.
        assertEquals(cache("a.txt"), api.combineTempPath("a.txt"));
        // The test expects null for a container path in this environment.
        assertNull(api.combineContainerPath("bundle", "a.txt"));
    }

    @Test
    public void writesAndReadsTextFiles() {
        final String path = cache("new/dir/t.txt");
        // The missing parent directories new/dir are created by the write.
        assertEquals(true, api.writeTextFile(path, "a\nb\n"));
        // The trailing newline is not returned.
        assertEquals("a\nb", api.readTextFile(path));
        // A second write replaces the content rather than appending to it.
        api.writeTextFile(path, "c");
        assertEquals("c", api.readTextFile(path));
    }

    @Test
    public void writesAndReadsBinaryFiles() {
        final String path = cache("bin/b.dat");
        // Includes a zero byte, 0xff and a newline, which are bytes a text round trip could alter.
        final byte[] data = {0, 1, (byte) 0xff, 10};
        assertEquals(true, api.writeBinFile(path, data));
        assertArrayEquals(data, api.readBinFile(path));
    }

    @Test
    public void missingFileOrAssetGivesNull() {
        assertNull(api.readTextFile(cache("absent.txt")));
        assertNull(api.readBinFile(cache("absent.dat")));
        assertNull(api.readTextResource("absent.txt"));
    }

    @Test
    public void encodesUrl() {
        // Form encoding turns the space into + and & into %26.
        assertEquals("a+b%26c", api.encodeUrl("a b&c"));
    }

    @Test
    public void readsBundledText() {
        assertEquals("line one\nline two", api.readTextResource("notes.txt"));
    }

    @Test
    public void storesPreferencesInCollections() {
        // A null collection, "" and "Default" all name the same collection, while "Other" is kept
        // apart; a key that was never written reads as null.
        api.writePreferences(new String[] {"k"}, new String[] {"v"}, null);
        api.writePreferences(new String[] {"k"}, new String[] {"w"}, "Other");
        assertArrayEquals(new String[] {"v", null}, api.readPreferences(new String[] {"k", "unknown"}, ""));
        assertArrayEquals(new String[] {"v"}, api.readPreferences(new String[] {"k"}, "Default"));
        assertArrayEquals(new String[] {"w"}, api.readPreferences(new String[] {"k"}, "Other"));
    }

    @Test
    public void queriesTimeZones() {
        // 19800 s is the +5:30 offset, and an unknown zone ID gives 0.
        assertEquals(19800, api.getTimeZoneOffset("Asia/Kolkata"));
        assertEquals(0, api.getTimeZoneOffset("Nowhere/Zone"));
        assertEquals(TimeZone.getDefault().getID(), api.getLocalTimeZoneName());
    }

    @Test
    public void downloadsThenReportsNotModifiedSince() throws Exception {
        final String dest = cache("ims/file.txt");
        // The first request finds no file and gets 200, giving status 0; the server answers 304 to
        // the second, giving status 1.
        api.downloadDataWithIfModifiedSinceCheck(base + "/file", dest, 7);
        awaitCallbacks(1);
        assertEquals("data", api.readTextFile(dest));
        api.downloadDataWithIfModifiedSinceCheck(base + "/file", dest, 8);
        awaitCallbacks(2);
        assertArrayEquals(new int[] {7, 0}, ShadowPlatformApi.callbacks.get(0));
        assertArrayEquals(new int[] {8, 1}, ShadowPlatformApi.callbacks.get(1));
    }

    @Test
    public void downloadsThenReportsNotModifiedByETag() throws Exception {
        final String dest = cache("etag/file.txt");
        api.downloadDataWithETagCheck(base + "/file", dest, 1);
        awaitCallbacks(1);
        // The ETag is kept beside the file in dest + ".etag", quotes included, and the repeat
        // request then gets 304 and status 1.
        assertEquals("\"v1\"", api.readTextFile(dest + ".etag"));
        api.downloadDataWithETagCheck(base + "/file", dest, 1);
        awaitCallbacks(2);
        assertEquals(0, status(0));
        assertEquals(1, status(1));
    }

    @Test
    public void vanishedFileIsFetchedAgain() throws Exception {
        final String dest = cache("gone/file.txt");
        api.downloadDataWithETagCheck(base + "/file", dest, 1);
        awaitCallbacks(1);
        // The .etag file stays, but with the data file gone the next check still fetches the body
        // again and reports status 0.
        new File(dest).delete();
        api.downloadDataWithETagCheck(base + "/file", dest, 1);
        awaitCallbacks(2);
        assertEquals(0, status(1));
        assertEquals("data", api.readTextFile(dest));
    }

    @Test
    public void failedDownloadsReportErrors() throws Exception {
        api.downloadDataWithIfModifiedSinceCheck("not a url", cache("bad.txt"), 5);
        // A malformed URL is reported at once, before any background work.
        assertArrayEquals(new int[] {5, 2}, ShadowPlatformApi.callbacks.get(0));

        // A 300 reply counts as an error with status 2, not as a download.
        api.downloadDataWithIfModifiedSinceCheck(base + "/multiple", cache("multiple.txt"), 6);
        awaitCallbacks(2);
        assertEquals(2, status(1));

        // A body cut off partway is not kept, so no later check can take it as current.
        api.downloadDataWithIfModifiedSinceCheck(base + "/broken", cache("broken.txt"), 4);
        awaitCallbacks(3);
        assertEquals(3, status(2));
        assertFalse(new File(cache("broken.txt")).exists());

        // With the server stopped the connection fails, which is reported as status 3.
        server.stop(0);
        api.downloadDataWithETagCheck(base + "/file", cache("closed.txt"), 9);
        awaitCallbacks(4);
        assertEquals(3, status(3));
    }
}
