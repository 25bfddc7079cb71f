/*
 * Opens Audio476383's track-info dialog under Robolectric. A local server serves a one-entry .pls
 * and counts every other request; the shadowed MediaMetadataRetriever supplies tags for any
 * descriptor; AudioService is bound. After the playlist-manager service has been run, row 0 is
 * opened once and row 2 twice. The test then expects a single non-.pls request and the stream URL
 * under the instance-state key "LastBad7Html".
 */
package com.galviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// The new sixth screen's own track-info listeners, on its expanded list: tags of a bundled track (TrackDetailsListener)
// and a stream from its .pls whose status page is unusable, remembered and not fetched again (StreamInfoListener).
@RunWith(RobolectricTestRunner.class)
public class Audio476383Test {
    private LocalServer server;
    /**
     * Requests whose path does not end in .pls; the test expects exactly one.
     */
    private int pageHits;

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        // Background loopers first, then the main one, so results posted back to the main thread
        // are delivered before the test reads them.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(Dialog d, int id) {
        TextView text = d.findViewById(id);
        // Returns null for a view that is not VISIBLE, so assertNull checks that the field is
        // hidden rather than what it holds.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static Dialog trackInfo(Audio476383 a, int row) {
        // Removing dialog 2 first means the dialog read back below is built for the row just
        // selected, not kept from an earlier call.
        a.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(row);
        // The row index is the menu item's id and the group is 6; onContextItemSelected is called
        // directly, without a real context menu.
        item.setGroupId(6);
        a.onContextItemSelected(item);
        idle();
        return shadowOf(a).getDialogById(2);
    }

    @Test
    public void trackInfoOfItsBundledTrackAndOfAStreamFromItsPls() throws Exception {
        server = new LocalServer("/", exchange -> {
            boolean pls = exchange.getRequestURI().getPath().endsWith(".pls");
            if (!pls)
                pageHits++;
            byte[] body = (pls ? "[playlist]\nFile1=stream1\n" : "<html><body>hello</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // AsyncTasks run inline on the calling thread, so their work has finished by the time the
        // loopers are idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file descriptor maps to the data source "asset" whatever its offset, so the
        // bundled track's descriptor matches the three tags added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));

        ActivityController<Audio476383> c = Robolectric.buildActivity(Audio476383.class).setup();
        // its playlist manager loads (nothing saved), then expands the .pls
        Intent intent;
        // Drains every started intent; only those for Audio476383_PlaylistManager are run, the
        // others are discarded.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio476383_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio476383_PlaylistManager.class, intent).create().startCommand(0, 1);
            idle();
        }
        Audio476383 a = c.get();

        Dialog d = trackInfo(a, 0);
        assertEquals("Tone 392 Hz", shown(d, R.id.title_text));
        assertEquals(Arrays.asList("Artist", "Album", "1999", "A one-second tone bundled with the app"),
            Arrays.asList(shown(d, R.id.artist_text), shown(d, R.id.album_text), shown(d, R.id.year_text),
                shown(d, R.id.description_text)));

        // Opened twice: the second opening must reuse the remembered result, which is why pageHits
        // is still 1 afterwards.
        for (int i = 0; i < 2; i++) {
            d = trackInfo(a, 2);
            assertEquals("PLS playlist", shown(d, R.id.title_text));
            assertNull(shown(d, R.id.shoutcast_text));
            assertEquals("Streams listed in a .pls file", shown(d, R.id.description_text));
        }
        assertEquals(1, pageHits);
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // The stream entry "stream1" appears here as a full URL on the local server, the one whose
        // page was unusable.
        assertEquals("http://localhost:8431/stream1", saved.getString("LastBad7Html"));
        // Runs the rest of the lifecycle so the activity is torn down.
        c.pause().stop().destroy();
    }
}
