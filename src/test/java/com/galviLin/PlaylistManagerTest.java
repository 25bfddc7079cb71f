/*
 * Drives each screen's generated playlist-manager IntentService by reflection. The class name, the
 * action and broadcast prefix and the saved file name are all derived from the screen name. Static
 * methods such as setCurrentPlaylist, getCurrentPlaylist, getStatus and the is... queries are
 * called through Method.invoke with a null receiver. Each test hands intents straight to
 * onStartCommand, then idles every looper so the worker thread and the local broadcasts finish
 * before the status and the caught broadcasts are checked. Expansion fetches .pls and .m3u bodies
 * from LocalServer, whose handler can be held on a latch to test cancelling mid-request.
 */
package com.galviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Jobs 2-4 (LOAD, SAVE, EXPAND, CANCEL) on each screen's playlist manager, as the screens send them.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this fixed prefix plus a name, unlike actions and broadcasts, which carry the
     * screen-specific prefix.
     */
    private static final String EXTRA = "com.galviLin.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, done in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each name runs the whole class once as its parameter; it must match both a generated
        // manager class and the resource arrays named after it.
        for (String s : new String[] {"Audio475508", "Audio476383", "Audio476677", "Audio476679", "Audio505714", "Audio547475"}) {
            screens.add(new Object[] {s});
        }
        return screens;
    }

    private final String screen;
    private final String prefix;
    private final String filename;
    private Class<?> managerClass;
    private ServiceController<? extends IntentService> controller;
    private IntentService manager;
    private Application app;
    /**
     * Filled by the receiver; send clears it first, so after a send it holds only what that intent
     * produced.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private LocalServer server;
    /**
     * Shared between the test thread and the server's handler thread, hence volatile: requestSeen
     * opens when a request arrives, and answer holds back the reply.
     */
    private volatile CountDownLatch requestSeen;
    private volatile CountDownLatch answer;
    /**
     * Each start gets a fresh id, as startService would give; it is incremented before use, so the
     * first id is 1.
     */
    private int startId;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        this.prefix = "com.galviLin." + screen + ".PlaylistManager.";
        this.filename = screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        managerClass = Class.forName("com.galviLin." + screen + "_PlaylistManager");
        // The current playlist is static in the manager class and outlives a test, so it is
        // cleared before the service is created.
        setCurrentPlaylist(null);
        controller = Robolectric.buildService((Class<? extends IntentService>) managerClass).create();
        manager = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent without categories matches this filter either way; the category lets
        // broadcasts that carry the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Only tests that called startServer have a server; stopping it also puts back the
        // previous ProxySelector.
        if (server != null) {
            server.stop();
        }
    }

    private Object call(String method, Class<?> type, Object arg) throws Exception {
        // Only static methods can be reached this way, because invoking an instance method with a
        // null receiver throws.
        return managerClass.getDeclaredMethod(method, type).invoke(null, arg);
    }

    private void setCurrentPlaylist(Playlist p) throws Exception {
        call("setCurrentPlaylist", Playlist.class, p);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        // getDeclaredMethod needs the exact declared parameter type, so the lookup names
        // ContextWrapper even though an Application is passed.
        return (PlaylistStatus) call("getStatus", ContextWrapper.class, app);
    }

    private Intent action(String action) {
        // An explicit intent to the manager class; every action carries the file name the screen
        // uses.
        return new Intent(prefix + "action." + action, null, app, managerClass).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(long maxAge) {
        // Tests pass 0 to accept a saved file of any age, and DAY to reject one modified more than
        // a day ago.
        return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String arrays) {
        return action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", res(arrays, "files"))
            .putExtra(EXTRA + "TITLES_RES_ID", res(arrays, "titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(arrays, "descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(arrays, "types"));
    }

    private int res(String arrays, String kind) {
        // Looks resources up by name; for example, Audio476677 and files give
        // Audio476677_track_files. An unknown name yields 0.
        return app.getResources().getIdentifier(arrays + "_track_" + kind, "array", app.getPackageName());
    }

    // Sends the intent as startService does, then lets the worker thread and the main thread run.
    private void send(Intent intent) {
        broadcasts.clear();
        // Calling onStartCommand directly queues the intent to the IntentService's worker, as a
        // start from the system would.
        manager.onStartCommand(intent, 0, ++startId);
        idle();
    }

    private static void idle() {
        // The IntentService handles intents on its own looper thread; idling every looper lets it
        // finish, then the main looper delivers the broadcasts it posted.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String received() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Strips the screen prefix so results read like [PLAYLIST_SAVED] for every screen.
            names.add(b.getAction().substring((prefix + "broadcast.").length()));
        }
        return names.toString();
    }

    // The stub a screen hands over before EXPAND, or, with tracks, the list it saves.
    private Playlist screenPlaylist(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = screen + "/playlist_x";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.activityClassName = "com.galviLin." + screen;
        if (withTracks) {
            // Without tracks the playlist is the bare stub; the arrays are looked up under the
            // screen's own name.
            builder.addTracks(app, res(screen, "files"), res(screen, "titles"), res(screen, "descriptions"), res(screen, "types"));
        }
        return builder.build();
    }

    // Serves the screens' .pls and .m3u files as http://localhost:8431 would.
    private void startServer(boolean blockFirstRequest) throws IOException {
        // A count of 0 makes await return at once; a count of 1 holds every request until answer
        // is counted down or ten seconds pass.
        answer = new CountDownLatch(blockFirstRequest ? 1 : 0);
        requestSeen = new CountDownLatch(1);
        server = new LocalServer("/", exchange -> {
            requestSeen.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored) {
            }
            String body = exchange.getRequestURI().getPath().endsWith(".pls")
                ? "[playlist]\nFile1=http://localhost:8431/stream\nTitle1=Radio one\nFile2=/two\nNumberOfEntries=2\n"
                : "#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8431/stream\n\ntwo.mp3\n";
            // The length given is the character count, which equals the byte count here only
            // because the body is ASCII.
            exchange.sendResponseHeaders(200, body.length());
            OutputStream out = exchange.getResponseBody();
            out.write(body.getBytes("UTF-8"));
            out.close();
        });
    }

    @Test
    public void loadWithoutSavedFileIsNotLoaded() throws Exception {
        // Before any action has run, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        send(load(DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("[PLAYLIST_NOT_LOADED]", received());
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        Playlist saved = screenPlaylist(true);
        setCurrentPlaylist(saved);
        send(action("SAVE"));
        assertEquals("[PLAYLIST_SAVED]", received());
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrentPlaylist(null);
        send(load(DAY));
        assertEquals("[PLAYLIST_LOADED]", received());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = currentPlaylist();
        // The PLAYLIST_LOADED broadcast carries the saved playlist's id as an extra.
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.activityClassName, loaded.activityClassName);
        // The player state is not kept: a loaded playlist starts Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i), b = loaded.getItem(i);
            assertEquals(Arrays.asList(a.uri, a.title, a.description, a.trackType),
                Arrays.asList(b.uri, b.title, b.description, b.trackType));
        }
    }

    @Test
    public void loadRejectsFilesOlderThanMaxAgeOrFromTheFuture() throws Exception {
        setCurrentPlaylist(screenPlaylist(true));
        send(action("SAVE"));
        File file = app.getFileStreamPath(filename);
        long now = System.currentTimeMillis();

        // One hour past the one-day limit makes the file stale under DAY; a max age of 0 then
        // accepts the same file.
        assertTrue(file.setLastModified(now - DAY - 3600000L));
        send(load(DAY));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("[PLAYLIST_NOT_LOADED]", received());
        send(load(0L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("[PLAYLIST_LOADED]", received());

        // A modification time an hour ahead of now is also treated as stale.
        assertTrue(file.setLastModified(now + 3600000L));
        send(load(DAY));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void loadErrorsAreReported() throws Exception {
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        // Truncated JSON gives a file that exists but cannot be parsed. That ends as ERROR_LOADING
        // with PLAYLIST_NOT_LOADED, while an empty file name below yields an ERROR broadcast
        // instead.
        out.write("{\"id\": ".getBytes("UTF-8"));
        out.close();
        send(load(0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("[PLAYLIST_NOT_LOADED]", received());

        send(load(0L).putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("[ERROR]", received());
    }

    @Test
    public void expandReplacesPlsAndM3uEntriesByTheirTracksAndSaves() throws Exception {
        startServer(false);
        // Audio476383's arrays resolve through the .pls body (title "Radio one", "/two");
        // Audio476677's resolve through the .m3u body (title "M3U playlist", "two.mp3").
        for (String arrays : new String[] {"Audio476383", "Audio476677"}) {
            Playlist stub = screenPlaylist(false);
            setCurrentPlaylist(stub);
            // Deleting first lets the exists check below prove that expanding saved the file.
            app.deleteFile(filename);
            send(expand(arrays));

            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received());
            assertEquals(stub.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = currentPlaylist();
            assertTrue(expanded.isSamePlaylist(stub));
            assertEquals(stub.folder, expanded.folder);
            assertEquals(4, expanded.size());
            // Item 0 keeps the bundled asset, while items 2 and 3 come from the served list, with
            // item 2 typed as a live stream.
            assertEquals("tone_1.wav", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(0).isAsset());
            assertEquals("http://localhost:8431/stream", expanded.getItem(2).uri);
            assertTrue(expanded.getItem(2).trackType.isLiveStream());
            assertEquals(arrays.equals("Audio476383") ? "http://localhost:8431/two" : "http://localhost:8431/two.mp3",
                expanded.getItem(3).uri);
            assertEquals(arrays.equals("Audio476383") ? "Radio one" : "M3U playlist", expanded.getItem(2).title);
            assertTrue(app.getFileStreamPath(filename).exists());
        }
    }

    @Test
    public void expandFailuresAreReported() throws Exception {
        // No server is running and no current playlist has been set, so the expansion ends in
        // ERROR_EXPANDING.
        send(expand("Audio476677"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("[ERROR]", received());

        startServer(false);
        // Stopping only the HttpServer leaves the proxy pointing at a closed port, so the fetch
        // fails and no file may be saved.
        server.server.stop(0);
        setCurrentPlaylist(screenPlaylist(false));
        send(expand("Audio476677"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("[ERROR]", received());
        assertFalse(app.getFileStreamPath(filename).exists());
    }

    @Test
    public void cancelStopsExpandingAndLoading() throws Exception {
        startServer(true);
        setCurrentPlaylist(screenPlaylist(false));
        broadcasts.clear();
        // Sent without idling, so the test can act while the worker waits on the held request.
        manager.onStartCommand(expand("Audio476677"), 0, ++startId);
        // Waiting until the handler has the request makes CANCEL arrive during the fetch, not
        // before it.
        assertTrue(requestSeen.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(action("CANCEL"), 0, ++startId);
        // The reply is released only after CANCEL, and the expansion must still end
        // CANCELLED_EXPANDING with one ERROR.
        answer.countDown();
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR]", received());

        // The cancel also affects the next LOAD, which ends CANCELLED_LOADING.
        send(load(0L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("[ERROR]", received());
    }

    @Test
    public void cancelBeforeExpandIsReportedOnceAsCancelled() throws Exception {
        setCurrentPlaylist(screenPlaylist(false));
        // A CANCEL with nothing running still affects the EXPAND that follows, which sends a
        // single ERROR broadcast.
        send(action("CANCEL"));
        send(expand("Audio476677"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR]", received());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // The status is kept in shared preferences named by the prefix without its trailing
            // dot, under the key STATUS. Writing each enum value there directly checks every query
            // against every value.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            assertEquals(s == PlaylistStatus.EXPANDING, call("isExpanding", ContextWrapper.class, app));
            assertEquals(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING,
                call("isLoadingOrExpanding", ContextWrapper.class, app));
            assertEquals(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING,
                call("isSavingOrExpanding", ContextWrapper.class, app));
        }
    }
}
