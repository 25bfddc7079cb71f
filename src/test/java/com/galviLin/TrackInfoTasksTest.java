/*
 * Runs the three track-info tasks directly: background work happens inline during execute, and
 * main-thread callbacks are held until idle() drains the looper. The listener and the callback
 * write into one ordered calls log and push each delivered object into results, so tests check
 * both what was requested and when results arrive. The HTTP server logs every request path and
 * serves page only to a Mozilla User-Agent. status and page are read at request time, so a test
 * can change them between tasks; setUp resets status to 200.
 */
package com.galviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// The track-info tasks on their own: StreamInfoTask against a local SHOUTcast-like server, the tag tasks
// against Robolectric's MediaMetadataRetriever.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    private String page;
    private int status;
    private final List<String> calls = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    /**
     * Errors are logged with their URL and code, while results are logged by name and kept for
     * inspection.
     */
    private final StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            calls.add("result");
            results.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };
    /**
     * The callback may receive null, and it is recorded as such.
     */
    private final TrackDetailsCallback callback = details -> {
        calls.add("details");
        results.add(details);
    };

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // like a SHOUTcast v1 server: the status page goes only to browsers, others get audio
        server.createContext("/", exchange -> {
            calls.add("GET " + exchange.getRequestURI().getPath());
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Any other client receives "ICY 200 OK audio", so the figures arrive only if the
            // status-page request looks like a browser.
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "ICY 200 OK audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        status = 200;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageReachesListenerOnUiThread() {
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
        // The request goes to /7.html rather than /stream. It is logged during execute, but the
        // result is logged only after idle.
        new StreamInfoTask(listener).execute(base + "/stream");
        assertEquals(List.of("GET /7.html"), calls);
        idle();
        assertEquals(List.of("GET /7.html", "result"), calls);
        DownloadResult r = (DownloadResult) results.get(0);
        assertEquals(List.of(12, 1, 30, 100, 9, 128),
                List.of(r.currentListeners, r.status, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
        assertEquals("Artist - Song, Part 2", r.getSongTitle());
    }

    /**
     * The first task gets a page with no figures, which gives code -3. The second gets a 404 even
     * with a parseable body, which gives -1. Both errors are logged inline before either empty
     * result is delivered.
     */
    @Test
    public void unusablePageOrServerReportsErrorThenEmptyResult() {
        String url = base + "/";
        page = "<html><body>hello</body></html>";
        new StreamInfoTask(listener).execute(url);
        status = 404;
        page = "12,1,30,100,9,128,x";
        new StreamInfoTask(listener).execute(url);
        idle();
        assertEquals(List.of("GET /7.html", "error " + url + " -3", "GET /7.html", "error " + url + " -1", "result", "result"), calls);
        // a server that cannot be reached may come back: not a code the screens remember
        server.stop(0);
        calls.clear();
        new StreamInfoTask(listener).execute(url);
        idle();
        assertEquals(List.of("error " + url + " -2", "result"), calls);
        // Every result from all three tasks, including the two failures above, equals
        // DownloadResult.empty().
        for (Object r : results)
            assertEquals(DownloadResult.empty(), r);
    }

    @Test
    public void remoteFileTagsReachCallbackOrNullOnFailure() {
        // The tagged URL has all three tags, the untagged one has none, and the broken one throws
        // when its tags are read.
        String tagged = base + "/song.mp3", untagged = base + "/plain.mp3", broken = base + "/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        new StreamMetadataTask(callback).execute(tagged);
        new StreamMetadataTask(callback).execute(untagged);
        new StreamMetadataTask(callback).execute(broken);
        // Nothing reaches the callback before the looper drains.
        assertEquals(List.of(), calls);
        idle();
        assertEquals(List.of("details", "details", "details"), calls);
        TrackDetails d = (TrackDetails) results.get(0), none = (TrackDetails) results.get(1);
        assertEquals(List.of("Artist", "Album", "1999"), List.of(d.artist, d.album, d.year));
        // Missing tags come back as empty strings, not nulls, whereas a failed read yields a null
        // TrackDetails.
        assertEquals(List.of("", "", ""), List.of(none.artist, none.album, none.year));
        assertNull(results.get(2));
    }

    @Test
    public void assetTagsReachCallbackAndDescriptorIsClosed() throws Exception {
        // A real 64-byte file backs the descriptor, so the test can check that it gets closed.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        new AssetMetadataTask(callback).execute(descriptor);
        idle();
        TrackDetails d = (TrackDetails) results.get(0);
        assertEquals(List.of("Artist", "", ""), List.of(d.artist, d.album, d.year));
        // After reading the tags, the task has closed the descriptor it was handed.
        assertFalse(descriptor.getFileDescriptor().valid());
    }

    @Test
    public void cancelledTasksCallNothingBack() {
        page = "12,1,30,100,9,128,x";
        StreamInfoTask streamTask = new StreamInfoTask(listener);
        StreamMetadataTask fileTask = new StreamMetadataTask(callback);
        streamTask.execute(base + "/");
        fileTask.execute(base + "/song.mp3");
        streamTask.cancel(true);
        fileTask.cancel(true);
        idle();
        assertEquals(List.of("GET /7.html"), calls);
    }
}
