/*
 * Opens real activity classes by name and drives the track-info flow through onContextItemSelected
 * and the shadowed managed dialogs. AsyncTask work runs inline because of overrideExecutor, so the
 * only deferred step is main-looper delivery; trackInfo drains it between checking the progress
 * dialog and reading dialog 2. A LocalServer answers /7.html with the current page and counts
 * requests in hits, which lets tests check how often the status page was fetched. Dialog sections
 * are read through shown(), which treats any non-visible TextView as absent.
 */
package com.galviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// The track-info dialog through the real screens and their closures: long-press a row, group 6, the
// progress dialog, then dialog 2. The four screens whose own list has an asset (row 0), a live stream
// (row 2, http://localhost:8431/stream, routed to a local server) and, but 476679, a remote file (row 3).
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * These four screens have the asset, live-stream and remote-file rows that the dialog tests
     * use.
     */
    private static final String[] SCREENS = {"Audio475508", "Audio476679", "Audio505714", "Audio547475"};
    /**
     * Expected multi-line texts are joined with the platform separator, so the comparisons work on
     * any host.
     */
    private static final String LINE = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private String page;
    private int hits;

    @Before
    public void setUp() throws IOException {
        // Background work runs on the calling thread, so only results posted to the main looper
        // wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent bind = new Intent(app, AudioService.class);
        // Activities that bind AudioService get the binder of a service created here, instead of
        // no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));
        server = new LocalServer("/7.html", exchange -> {
            hits++;
            // page is read on each request, so a test can set it before opening screens. The
            // length sent is the UTF-8 byte count, not the character count.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Activity open(String screen) throws ClassNotFoundException {
        // setup() takes the activity through its start-up lifecycle. The controller is kept so
        // that a test can save instance state later.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName("com.galviLin." + screen)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    // long-press a row and choose track info: the progress dialog, then dialog 2
    private Dialog trackInfo(Activity a, int row) {
        // Any dialog 2 left from an earlier call is removed first; otherwise the null check below
        // would fail and a stale dialog could be returned.
        a.removeDialog(2);
        // The item id is the row index, and group 6 selects the track-info action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        // The progress dialog is up as soon as the item is chosen, while dialog 2 waits for the
        // posted result.
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
        assertNull(shadowOf(a).getDialogById(2));
        // Draining the looper delivers the result, which dismisses dialog 3 and shows dialog 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getDialogById(3));
        return shadowOf(a).getDialogById(2);
    }

    // the text of a dialog section, null when the section is hidden
    private static String shown(Dialog d, int id) {
        TextView text = d.findViewById(id);
        // Both GONE and INVISIBLE count as hidden here.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsStatusPageFigures() throws Exception {
        // The figures are read in order: 12 current, 1 status, 30 peak, 100 max, 9 unique
        // listeners and 128 bitrate. The title keeps its own comma, so "Artist - Song, Part 2"
        // survives whole.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
        for (String screen : SCREENS) {
            Activity a = open(screen);
            Dialog d = trackInfo(a, 2);
            assertEquals(screen, "Live stream" + LINE + LINE + "Artist - Song, Part 2", shown(d, R.id.title_text));
            assertEquals(screen, String.join(LINE, a.getString(R.string.metadata_status_online),
                    a.getString(R.string.metadata_current_listeners, 12, 9), a.getString(R.string.metadata_peak_listeners, 30),
                    a.getString(R.string.metadata_max_listeners, 100), a.getString(R.string.metadata_bitrate, 128)),
                    shown(d, R.id.shoutcast_text));
            assertNull(screen, shown(d, R.id.artist_text));
            assertEquals(screen, "The local test stream", shown(d, R.id.description_text));
        }
        // Each screen fetched the status page exactly once.
        assertEquals(SCREENS.length, hits);
    }

    @Test
    public void unusablePageGivesBasicInfoAndIsNotFetchedAgain() throws Exception {
        page = "<html><body>hello</body></html>";
        for (String screen : SCREENS) {
            // hits is reset per screen, because the count of one proves that a second request on
            // the same screen is not refetched.
            hits = 0;
            Activity a = open(screen);
            for (int i = 0; i < 2; i++) {
                Dialog d = trackInfo(a, 2);
                assertEquals(screen, "Live stream", shown(d, R.id.title_text));
                assertNull(screen, shown(d, R.id.shoutcast_text));
            }
            assertEquals(screen, 1, hits);
            Bundle saved = new Bundle();
            // The screen remembers the stream whose page was unusable, under the LastBad7Html key.
            controller.saveInstanceState(saved);
            assertEquals(screen, "http://localhost:8431/stream", saved.getString("LastBad7Html"));
        }
    }

    @Test
    public void assetTagsShownAndUnreadableFileTagsHidden() throws Exception {
        // Every file-descriptor data source maps to the key "asset", so the metadata below applies
        // to any asset the screens open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Reading the remote file's tags throws, so those sections must be hidden while the title
        // and description still show.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8431/song.mp3"), new IllegalArgumentException());
        for (String screen : SCREENS) {
            Activity a = open(screen);
            Dialog d = trackInfo(a, 0);
            // The expected title comes from the screen's own array, for example
            // Audio475508_track_titles, at index 0.
            String title = a.getResources().getStringArray(a.getResources().getIdentifier(screen + "_track_titles", "array", a.getPackageName()))[0];
            assertEquals(screen, title, shown(d, R.id.title_text));
            assertEquals(screen, List.of("Artist", "Album", "1999"),
                    List.of(shown(d, R.id.artist_text), shown(d, R.id.album_text), shown(d, R.id.year_text)));
            assertNull(screen, shown(d, R.id.shoutcast_text));
            // Audio476679 has no remote-file row 3.
            if (!screen.equals("Audio476679")) {
                d = trackInfo(a, 3);
                assertEquals(screen, "Song", shown(d, R.id.title_text));
                assertNull(screen, shown(d, R.id.artist_text));
                assertEquals(screen, "A file on the local test server", shown(d, R.id.description_text));
            }
        }
    }

    @Test
    public void noPendingItemToastsInEveryScreen() throws Exception {
        // This list includes two screens outside SCREENS, because showing the dialog needs no
        // particular rows.
        for (String screen : new String[]{"Audio475508", "Audio476383", "Audio476677", "Audio476679", "Audio505714", "Audio547475"}) {
            Activity a = open(screen);
            // Showing dialog 3 with no item chosen must toast and then drop the dialog.
            a.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(screen, shadowOf(a).getDialogById(3));
            // The toast record is cleared so that the next screen cannot pass on this screen's
            // toast.
            ShadowToast.reset();
        }
    }
}
