/*
 * Exercises AudioCacheService through its start intents against a JDK HttpServer on a free
 * loopback port. Each test sends an action, takes the next started helper service (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater) from the shadow queue and runs it as the
 * system would, then checks cache items, files on disk, local broadcasts and the foreground
 * notification. Received broadcast actions are kept in heard as bare suffixes. The cache maps
 * registered under the names used here are reset with putCache(name, null) in tearDown, and also
 * between service instances where a test must read from disk.
 */
package com.galviLin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The cache's jobs through AudioCacheService's intents and its helper services.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes extra keys and A prefixes both action and broadcast names.
     */
    static final String X = "com.galviLin.extra.", A = "com.galviLin.AudioCache.";
    static final String SHARED = "audio_cache.dat", LEGACY = "Audio475508_cache.dat";

    /**
     * 20000 bytes filled with i * 7 truncated to a byte, so the content varies and a short or
     * shifted copy fails the byte comparison.
     */
    final byte[] audio = new byte[20000];
    /**
     * slowStarted opens once /slow has sent its first 10000 bytes; slowGo holds back the rest
     * until the test releases it.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1), slowGo = new CountDownLatch(1);
    final List<String> heard = new ArrayList<>();
    HttpServer server;
    String url;
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port; the real one is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /a.mp3 and /b/a.mp3 serve identical bytes under the same file name, which the delete
        // test relies on.
        server.createContext("/a.mp3", x -> reply(x, "audio/mpeg", audio, false));
        server.createContext("/b/a.mp3", x -> reply(x, "audio/mpeg", audio, false));
        server.createContext("/page", x -> reply(x, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow", x -> reply(x, "audio/mpeg", audio, true));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(A + "broadcast." + a);
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // "broadcast." is 10 characters, so "com.galviLin.AudioCache.broadcast.SAVED" is
                // recorded as "SAVED".
                heard.add(i.getAction().substring(A.length() + 10));
            }
        }, filter);
        newService();
    }

    void reply(HttpExchange x, String type, byte[] body, boolean slow) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            if (slow) {
                // Sends the first half and flushes so the client sees a download in progress
                // before the handler blocks.
                out.write(body, 0, 10000);
                out.flush();
                slowStarted.countDown();
                try { slowGo.await(); } catch (InterruptedException e) { }
                // Writes the remaining 10000 bytes only after slowGo is released.
                out.write(body, 10000, body.length - 10000);
            } else {
                out.write(body);
            }
        } catch (java.io.IOException e) {
            // the client went away
        }
    }

    @After
    public void tearDown() {
        // Releases a /slow handler still waiting, so it is not left blocked when the server stops.
        slowGo.countDown();
        controller.destroy();
        // "A" and "B" are the map names used by downloadForAnotherMapIsRecordedInIt.
        for (String name : new String[] {SHARED, LEGACY, "A", "B"}) AudioCacheService.putCache(name, null);
        server.stop(0);
    }

    void newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    void command(String action, String extra, String value) {
        // Calls onStartCommand directly with startId 1, then idles so work posted by the command
        // has run before the test checks.
        svc.onStartCommand(new Intent(A + "action." + action).putExtra(X + extra, value), 0, 1);
        idle();
    }

    static void idle() {
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next started service of the given class; those of others are skipped.
    Intent next(Class<?> c) {
        // Intents for other classes are consumed, not put back, so they are gone from the queue
        // afterwards; null means nothing of class c was queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        return null;
    }

    // Runs a helper service on intent, as the system would after startService.
    Service run(Intent intent) throws Exception {
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // A new helper instance per intent, each with startId 1, then the loopers are idled so its
        // results reach the cache service.
        Service s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
        idle();
        return s;
    }

    void download(String path) throws Exception {
        command("DOWNLOAD", "FROM_URI", url + path);
        run(next(FileDownloader.class));
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        command("DOWNLOAD", "FROM_URI", url + "/a.mp3");
        // The service goes to the foreground while the download is pending.
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        Intent fetch = next(FileDownloader.class);
        assertEquals(url + "/a.mp3", fetch.getStringExtra(X + "FROM_URI"));
        assertEquals("audio/*", fetch.getStringExtra(X + "ACCEPT_HEADER"));
        // The target path in the downloader's intent is the one the cache reports for that URL.
        assertEquals(svc.getFilePath(url + "/a.mp3"), fetch.getStringExtra(X + "TO_PATH"));
        run(fetch);

        CacheItem item = svc.getItem(url + "/a.mp3");
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The cached file must hold the served bytes exactly.
        assertArrayEquals(audio, Files.readAllBytes(new File(svc.getCachePath(item.fileName)).toPath()));
        assertTrue(heard.contains("DOWNLOADED"));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // After the download the foreground notification is gone and no other notification is
        // left.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void autoplayIsSentAfterTheDownload() throws Exception {
        Intent play = new Intent("com.galviLin.audio.action.PLAY").setClassName(app, "com.galviLin.AudioService");
        svc.onStartCommand(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", url + "/a.mp3")
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, UniqueIds.next(), play, 0)), 0, 1);
        Intent fetch = next(FileDownloader.class);
        // Nothing else is started before the download completes, so autoplay has to wait for it.
        assertNull(shadowOf(app).peekNextStartedService());
        run(fetch);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cachedTrackIsNotFetchedAgain() throws Exception {
        download("/a.mp3");
        command("DOWNLOAD", "FROM_URI", url + "/a.mp3");
        // A URL already cached queues no FileDownloader.
        assertNull(next(FileDownloader.class));
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        // A cached track that is requested again is expected in state READY.
        assertEquals(CacheItem.CacheState.READY, svc.getItem(url + "/a.mp3").state);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // One path has no handler, so the server answers 404; the other serves text/html rather
        // than audio.
        for (String path : new String[] {"/missing", "/page"}) {
            command("DOWNLOAD", "FROM_URI", url + path);
            Intent fetch = next(FileDownloader.class);
            run(fetch);
            CacheItem item = svc.getItem(url + path);
            assertEquals(path, CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.complete);
            // No partial file is left at the target path after a failed download.
            assertFalse(new File(fetch.getStringExtra(X + "TO_PATH")).exists());
            // remove rather than contains, so the second path has to produce its own ERROR
            // broadcast.
            assertTrue(heard.remove("ERROR"));
            assertTrue(shadowOf(svc).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        command("DOWNLOAD", "FROM_URI", url + "/slow");
        Intent fetch = next(FileDownloader.class);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, fetch).create().startCommand(0, 1);
        assertTrue(slowStarted.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // Cancelling queues another FileDownloader intent, which is delivered to the running
        // instance as startId 2.
        svc.cancelDownload(url + "/slow");
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // Releases the rest of the response, so the server handler finishes.
        slowGo.countDown();
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, svc.getItem(url + "/slow").state);
        assertFalse(new File(fetch.getStringExtra(X + "TO_PATH")).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesOnlyThatTracksFile() throws Exception {
        // AsyncTasks run inline on the calling thread, so the file deletion has finished when
        // command returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        download("/a.mp3");
        download("/b/a.mp3");
        // Both URLs end in a.mp3 but get different cache files; deleting one must leave the other
        // on disk.
        File gone = new File(svc.getFilePath(url + "/a.mp3")), kept = new File(svc.getFilePath(url + "/b/a.mp3"));
        command("DELETE", "FROM_URI", url + "/a.mp3");
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        CacheItem item = svc.getItem(url + "/a.mp3");
        assertFalse(item.complete);
        // After a delete the item is kept but no longer complete, with state READY.
        assertEquals(CacheItem.CacheState.READY, item.state);
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        download("/a.mp3");
        String path = svc.getFilePath(url + "/a.mp3");
        command("SAVE_CACHE", "FILENAME", SHARED);
        // The saver runs in the foreground while it writes the map.
        assertNotNull(shadowOf(run(next(AudioCacheSaver.class))).getLastForegroundNotification());
        assertTrue(heard.contains("SAVED"));
        controller.destroy();
        // The map is dropped from memory, so the new instance can only find the entry by loading
        // the file written by the saver.
        AudioCacheService.putCache(SHARED, null);
        newService();
        command("LOAD_CACHE", "FILENAME", SHARED);
        run(next(AudioCacheLoader.class));
        svc.switchTo(SHARED);
        assertTrue(svc.isAvailable(url + "/a.mp3"));
        assertEquals(path, svc.getFilePath(url + "/a.mp3"));
    }

    @Test
    public void legacyMapIsMergedIntoTheSharedOneOnce() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        download("/a.mp3");
        command("SAVE_CACHE", "FILENAME", LEGACY);
        run(next(AudioCacheSaver.class));
        controller.destroy();
        AudioCacheService.putCache(LEGACY, null);
        newService();
        // Switching to SHARED queues a loader, which is run next.
        svc.switchTo(SHARED);
        run(next(AudioCacheLoader.class));
        // The merge queues a second loader, which reads the legacy map into the shared one.
        svc.requestMerge(LEGACY);
        run(next(AudioCacheLoader.class));
        assertTrue(heard.contains("LOADED"));
        assertTrue(svc.isAvailable(url + "/a.mp3"));
        // After the merge the legacy file is deleted and a notfound_ flag is set, so the next
        // requestMerge queues no loader.
        assertFalse(app.getFileStreamPath(LEGACY).exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + LEGACY, false));
        svc.requestMerge(LEGACY);
        assertNull(next(AudioCacheLoader.class));

        controller.destroy();
        // Destroying the service queues a saver; running it writes the shared map to disk.
        run(next(AudioCacheSaver.class));
        // The size limit is 1, enough for the single entry this test reads back.
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.read(app.getFileStreamPath(SHARED));
        assertTrue(saved.isAvailable(url + "/a.mp3"));
    }

    @Test
    public void downloadForAnotherMapIsRecordedInIt() throws Exception {
        svc.switchTo("A");
        command("DOWNLOAD", "FROM_URI", url + "/a.mp3");
        Intent fetch = next(FileDownloader.class);
        // The map is switched while the download runs, so its result has to be written to A
        // through AudioCacheUpdater instead of the current map B.
        svc.switchTo("B");
        run(fetch);
        assertNotNull(shadowOf(run(next(AudioCacheUpdater.class))).getLastForegroundNotification());
        AudioCacheMap a = new AudioCacheMap(1, null);
        a.read(app.getFileStreamPath("A"));
        assertTrue(a.isAvailable(url + "/a.mp3"));
        assertTrue(heard.contains("DOWNLOADED"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedEntryAndItsFile() {
        List<String> told = new ArrayList<>();
        // The listener records each evicted entry as "key path result".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> told.add(key + " " + path + " " + result));
        // Creates the cache directory so files under the cache path can be created.
        new File(map.getCachePath()).mkdirs();
        List<File> files = new ArrayList<>();
        for (String key : new String[] {"k0", "k1", "k2", "k3"}) {
            // Touching k1 before k3 is added makes k2 the least recently used. With room for two:
            // k2 evicts k0, then k3 evicts k2, leaving k1 and k3.
            if (key.equals("k3")) map.getItem("k1");
            String path = map.createFilePath(key);
            files.add(new File(path));
            map.setFilePath(key, path);
            map.setComplete(key, true);
        }
        assertFalse(files.get(0).exists());
        assertFalse(map.isAvailable("k0"));
        assertFalse(files.get(2).exists());
        assertTrue(files.get(1).exists() && map.isAvailable("k1"));
        assertTrue(files.get(3).exists() && map.isAvailable("k3"));
        // Evictions are reported in order, k0 then k2, each with its path and result true.
        assertEquals("[k0 " + files.get(0).getPath() + " true, k2 " + files.get(2).getPath() + " true]", told.toString());
    }
}
