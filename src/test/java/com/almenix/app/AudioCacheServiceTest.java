/*
 * Runs the audio cache service end to end under Robolectric against a local HTTP server. Each test
 * binds the service to a named JSON cache file and sends it action intents. It then checks the
 * broadcasts the service sent, the files it wrote and the item states it holds. The server returns
 * the current song bytes for any .mp3 path and a small HTML body for any other path. It labels
 * .html paths as text/html and all others as audio/mpeg, and answers 404 for any path containing
 * missing. Intents are handed to the host with start and carried out by run, so a test can change
 * state between the two steps.
 */
package com.almenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the cache's action and broadcast names; sent and last filter broadcasts by
     * it, so other app broadcasts in the shared list are ignored.
     */
    private static final String CACHE = "com.almenix.app.AudioCache.";
    private AppHost host;
    private HttpServer server;
    /**
     * Not final: the overwrite step in the download test swaps in new bytes, and the server reads
     * this field on every request.
     */
    private byte[] song = "first song".getBytes();
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Port 0 lets the system pick a free port, which is read back into url once the server is
        // up, so tests never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, song.mp3 gets the song bytes as audio/mpeg, page.html gets the HTML
            // body as text/html, and missing.mp3 gets the song bytes but with status 404.
            byte[] body = path.endsWith(".mp3") ? song : "<html/>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stopping with a delay of 0 frees the port at once between tests.
        server.stop(0);
    }

    /**
     * Builds an explicit intent whose action is the prefix plus action.NAME, with the item URI or
     * key in FROM_URI; a null uri still puts the extra, with a null value.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(CACHE + "action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra("com.almenix.app.extra.FROM_URI", uri);
    }

    /**
     * Starts the service, points it at cacheFile, runs the queued work and then empties the
     * broadcast list, so each test's checks see only the broadcasts from its own requests.
     */
    private AudioCacheService bound(String cacheFile) throws Exception {
        host.start(cacheIntent("START", null));
        AudioCacheService service = host.cacheService();
        service.setCurrentCache(cacheFile, false);
        host.run();
        AppHost.broadcasts.clear();
        return service;
    }

    /**
     * Hands one intent to the host and runs it to the end, for steps that need nothing done in
     * between.
     */
    private void start(Intent intent) throws Exception {
        host.start(intent);
        host.run();
    }

    /** The cache's own broadcasts, by the name after "broadcast.". */
    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent intent : AppHost.broadcasts)
            if (intent.getAction().startsWith(CACHE))
                names.add(intent.getAction().substring((CACHE + "broadcast.").length()));
        return names;
    }

    /**
     * Scans every broadcast and keeps the latest match, so after repeated requests it returns the
     * most recent one, or null if none matched.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : AppHost.broadcasts)
            if (intent.getAction().equals(CACHE + "broadcast." + name))
                found = intent;
        return found;
    }

    /**
     * Writes into the app's private files directory, where the cache file names given to the
     * service are looked up.
     */
    private void writeFile(String name, String text) throws Exception {
        Files.write(host.app.getFileStreamPath(name).toPath(), text.getBytes());
    }

    /**
     * One entry in the JSON form the cache map loads, marked downloaded and READY, so isCached
     * reports its key as cached.
     */
    private static String item(String key, String path) {
        return "{\"key\":\"" + key + "\",\"path\":\"" + path + "\",\"downloaded\":true,\"state\":\"READY\",\"progress\":0}";
    }

    @Test
    public void startBindAndSetCurrentCacheLoadsThatFile() throws Exception {
        // The file exists before binding, so the test shows that setCurrentCache reads it from
        // disk.
        writeFile("c1.json", "[" + item("a", "/a.mp3") + "]");
        AudioCacheService service = bound("c1.json");
        assertTrue(service.isCached("a"));
        assertEquals("/a.mp3", service.getItemPath("a"));
    }

    @Test
    public void downloadFetchesTheItemAndTellsEachStateThenFindsItInTheCache() throws Exception {
        AudioCacheService service = bound("c2.json");
        // The autoplay PendingIntent is a broadcast with action play; once the download ends, its
        // send is the first broadcast the app has sent.
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(cacheIntent("DOWNLOAD", url + "song.mp3").putExtra("com.almenix.app.extra.AUTOPLAY", true)
                .putExtra("com.almenix.app.extra.AUTOPLAY_INTENT", autoPlay));
        String path = service.getItemPath(url + "song.mp3");
        assertTrue(service.isCached(url + "song.mp3"));
        assertEquals("first song", new String(Files.readAllBytes(new File(path).toPath())));
        // The status broadcasts (QUEUED, DOWNLOADING, DOWNLOADED) are interleaved with the
        // DOWNLOADING and DOWNLOADED events, and SAVED comes last, for the cache file.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), sent());
        List<String> states = new ArrayList<>();
        for (Intent intent : AppHost.broadcasts)
            if (intent.getAction().equals(CACHE + "broadcast.STATUS_CHANGE"))
                states.add(intent.getStringExtra("com.almenix.app.extra.STATUS") + " " + intent.getStringExtra("com.almenix.app.extra.FILE"));
        assertEquals(List.of("QUEUED " + url + "song.mp3", "DOWNLOADING " + url + "song.mp3", "DOWNLOADED " + url + "song.mp3"), states);
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The download ran in the foreground under the download notification id and left the
        // foreground when it was done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        AppHost.broadcasts.clear();
        start(cacheIntent("DOWNLOAD", url + "song.mp3"));
        // A second download of a cached URI reports the existing path instead of fetching the file
        // again.
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra("com.almenix.app.extra.TO_PATH"));
        // an item found in the cache raises no notification that nothing would take down
        assertTrue(shadowOf(service).isForegroundStopped());

        // With new bytes being served, OVERWRITE makes the service fetch again into the same path.
        song = "second song".getBytes();
        start(cacheIntent("DOWNLOAD", url + "song.mp3").putExtra("com.almenix.app.extra.OVERWRITE", true));
        assertEquals("second song", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void refusedOrFailedDownloadsAreErrorsForTheirItemWithTheMessage() throws Exception {
        AudioCacheService service = bound("errors.json");
        // page.html is served as text/html, which the service refuses; the error names the item
        // and the content type.
        start(cacheIntent("DOWNLOAD", url + "page.html"));
        Intent error = last("ERROR");
        assertEquals(url + "page.html", error.getStringExtra("com.almenix.app.extra.FILE"));
        assertTrue(error.getStringExtra("com.almenix.app.extra.ERROR_MESSAGE").contains("text/html"));
        // The item is given a path but no file is left there, and its state is ERROR.
        assertFalse(new File(service.getItemPath(url + "page.html")).exists());
        assertEquals(CacheItem.State.ERROR, service.getItem(url + "page.html").state);

        // missing.mp3 answers 404, so the message carries the status code and the item is not
        // cached.
        start(cacheIntent("DOWNLOAD", url + "missing.mp3"));
        assertTrue(last("ERROR").getStringExtra("com.almenix.app.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(service.isCached(url + "missing.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
        AudioCacheService service = bound("c3.json");
        // The download first puts a real file in place; DELETE then reports that path and removes
        // both the file and the cached flag.
        start(cacheIntent("DOWNLOAD", url + "song.mp3"));
        String path = service.getItemPath(url + "song.mp3");
        start(cacheIntent("DELETE", url + "song.mp3"));
        assertEquals(path, last("DELETED").getStringExtra("com.almenix.app.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url + "song.mp3"));
    }

    @Test
    public void saveWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        AudioCacheService service = bound("c4.json");
        // Changes the map in memory only, so the save below has something to write.
        service.setItemState("k", CacheItem.State.QUEUED);
        start(cacheIntent("SAVE_CACHE", null).putExtra("com.almenix.app.extra.FILENAME", "c4.json"));
        assertEquals("c4.json", last("SAVED").getStringExtra("com.almenix.app.extra.FILENAME"));
        // Reading the file back through the map's own loader shows that the QUEUED state reached
        // disk.
        assertEquals(CacheItem.State.QUEUED, AudioCacheMap.load(host.app, "c4.json").getItem("k").state);

        AppHost.broadcasts.clear();
        // Nothing has changed since the last save, so ONLY_IF_CHANGED leaves the service silent,
        // not even sending SAVED.
        start(cacheIntent("SAVE_CACHE", null).putExtra("com.almenix.app.extra.ONLY_IF_CHANGED", true));
        assertEquals(List.of(), sent());
    }

    @Test
    public void loadCacheReadsTheCurrentFileAgainKeepingNewerItems() throws Exception {
        AudioCacheService service = bound("c5.json");
        // new exists only in memory, and the file written next holds only old, so after LOAD_CACHE
        // both must be present: the file's items are merged in and the newer item in memory is
        // kept.
        service.setItemState("new", CacheItem.State.QUEUED);
        writeFile("c5.json", "[" + item("old", "/old.mp3") + "]");
        start(cacheIntent("LOAD_CACHE", null));
        assertEquals("c5.json", last("LOADED").getStringExtra("com.almenix.app.extra.FILENAME"));
        assertTrue(service.isCached("old"));
        assertTrue(service.isTracked("new"));

        // With the current file deleted, a reload sends ERROR and nothing else.
        host.app.getFileStreamPath("c5.json").delete();
        AppHost.broadcasts.clear();
        start(cacheIntent("LOAD_CACHE", null));
        assertEquals(List.of("ERROR"), sent());
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
        bound("c5b.json");
        // Both requests are only handed over here; the saver is still the last service started, so
        // the load has not started one of its own, and running both yields SAVED before LOADED.
        host.start(cacheIntent("SAVE_CACHE", null));
        host.start(cacheIntent("LOAD_CACHE", null));
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        host.run();
        assertEquals(List.of("SAVED", "LOADED"), sent());
    }

    @Test
    public void setItemSetsTheNamedState() throws Exception {
        AudioCacheService service = bound("c6.json");
        // SET_ITEM takes the state by its enum name in STATUS and echoes that name in a
        // STATUS_CHANGE broadcast.
        start(cacheIntent("SET_ITEM", "k").putExtra("com.almenix.app.extra.STATUS", "CANCELLED"));
        assertEquals(CacheItem.State.CANCELLED, service.getItem("k").state);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra("com.almenix.app.extra.STATUS"));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        AudioCacheService service = bound("c7a.json");
        // The download is handed over while c7a is current, and the current cache switches to c7b
        // before it runs.
        host.start(cacheIntent("DOWNLOAD", url + "song.mp3"));
        service.setCurrentCache("c7b.json", false);
        host.run();
        // The download is still reported, but it is recorded in c7a on disk and is not tracked in
        // the map now current.
        assertEquals(url + "song.mp3", last("DOWNLOADED").getStringExtra("com.almenix.app.extra.FROM_URI"));
        assertFalse(service.isTracked(url + "song.mp3"));
        assertTrue(AudioCacheMap.load(host.app, "c7a.json").isCached(url + "song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFallbackLoadIsMergedIntoTheCurrentCacheAndItsFileDeleted() throws Exception {
        AudioCacheService service = bound("c8.json");
        service.setItemState("current", CacheItem.State.QUEUED);
        writeFile("old.json", "[" + item("old", "/old.mp3") + "]");
        // The loader is started directly with MERGE_AND_DELETE, as it would be for a fallback
        // file.
        start(new Intent(host.app, AudioCacheLoader.class).putExtra("com.almenix.app.extra.FILENAME", "old.json")
                .putExtra("com.almenix.app.extra.MERGE_AND_DELETE", true));
        assertEquals("old.json", last("LOADED").getStringExtra("com.almenix.app.extra.FILENAME"));
        assertTrue(service.isCached("old"));
        assertTrue(service.isTracked("current"));
        // After the merge the old file is gone, a notfound_ flag for its name is set in the
        // service's preferences, and the map registered for c8.json is the service's current one.
        assertFalse(host.app.getFileStreamPath("old.json").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.json", false));
        assertEquals(service.cacheMap, AudioCacheService.getMap("c8.json"));
    }

    @Test
    public void aLoadForAnotherFileThatIsNoFallbackLeavesTheCurrentCache() throws Exception {
        AudioCacheService service = bound("c8b.json");
        writeFile("other.json", "[" + item("other", "/other.mp3") + "]");
        // A load for a file that is neither current nor a fallback registers that file's map but
        // sends nothing and leaves the current cache alone.
        Intent load = cacheIntent("LOAD_CACHE", null).putExtra("com.almenix.app.extra.FILENAME", "other.json");
        start(load);
        assertEquals(List.of(), sent());
        assertFalse(service.isTracked("other"));
        // that load has ended, so the file can be loaded again
        writeFile("other.json", "[" + item("newer", "/newer.mp3") + "]");
        // Reusing the same intent after the file has changed shows that the second load runs and
        // reads the newer content.
        start(load);
        assertTrue(AudioCacheService.getMap("other.json").isCached("newer"));
    }

    @Test
    public void pastItsSizeTheMapDeletesTheLeastRecentlyUsedFile() throws Exception {
        // A map of size 1 is registered before binding, so the service uses it for c9.json and the
        // second download pushes out the first.
        AudioCacheService.registerMap("c9.json", new AudioCacheMap(1, null));
        AudioCacheService service = bound("c9.json");
        start(cacheIntent("DOWNLOAD", url + "one.mp3"));
        String one = service.getItemPath(url + "one.mp3");
        start(cacheIntent("DOWNLOAD", url + "two.mp3"));
        assertEquals(one, last("DELETED").getStringExtra("com.almenix.app.extra.TO_PATH"));
        assertFalse(new File(one).exists());
        assertFalse(service.isTracked(url + "one.mp3"));

        String two = service.getItemPath(url + "two.mp3");
        // With two's file deleted by hand, the next eviction fails; the ERROR names two's URI and
        // carries the unable_to_delete_file message with its path.
        new File(two).delete();
        start(cacheIntent("DOWNLOAD", url + "three.mp3"));
        Intent error = last("ERROR");
        assertEquals(url + "two.mp3", error.getStringExtra("com.almenix.app.extra.FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, two), error.getStringExtra("com.almenix.app.extra.ERROR_MESSAGE"));
    }
}
