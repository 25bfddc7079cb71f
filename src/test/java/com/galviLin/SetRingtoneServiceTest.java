/*
 * Drives SetRingtoneService synchronously under Robolectric and checks the result through the
 * platform's own settings and content resolver. Each test starts a loopback HTTP server that
 * serves four bytes at /tone.mp3, builds the service, and registers a local broadcast receiver for
 * the service's two result actions. The set() helper then calls onHandleIntent directly and drains
 * the main looper, so broadcasts are queued and then delivered before any assertion runs. Results
 * are kept as action-name suffixes in the order they arrive.
 */
package com.galviLin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    HttpServer server;
    String base;
    SetRingtoneService service;
    final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from whichever port was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("TONE".getBytes());
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.galviLin.SetRingtoneService.ERROR");
        // Adding the default category lets broadcasts that carry it still match; an intent with no
        // categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The shared prefix "com.galviLin.SetRingtoneService." is 32 characters long, so
                // this keeps only the action name, for example "RINGTONE_SET" or "ERROR".
                results.add(intent.getAction().substring(32));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An http URI is sent as a FILE track to be downloaded. Any other URI is sent as an ASSET name
     * inside the given folder.
     */
    void set(String uri, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", "",
                uri.startsWith("http") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", "Audio475508/playlist_2");
        intent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so without this idle, results would
        // still be empty when the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each type's default sound, read back through the host's own media store, has the track's bytes.
    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        // Each row holds the ringtone type, the track to use, and the media-store flag column that
        // must be set on the stored sound.
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, base + "/tone.mp3", MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, "tone_1.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {RingtoneManager.TYPE_ALARM, base + "/tone.mp3", MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            String uri = (String) c[1];
            set(uri, type);
            // The expected bytes are "TONE" for the served file, or the raw asset read from the
            // same folder the intent names.
            byte[] source = uri.startsWith("http") ? "TONE".getBytes()
                    : service.getAssets().open("Audio475508/playlist_2/" + uri).readAllBytes();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, type);
            try (InputStream in = service.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(source, in.readAllBytes());
            }
            // The stored row must carry the type's flag as 1 and a MIME type in the audio/ family.
            try (Cursor row = service.getContentResolver().query(sound,
                    new String[] {(String) c[2], MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                assertTrue(row.getString(1).startsWith("audio/"));
            }
        }
        // Each of the three cases adds exactly one success broadcast, in case order.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void missingTrackReportsErrorAndSetsNothing() {
        set(base + "/none.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        // After the failure, no default alarm URI has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
