package com.galviLin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    HttpServer server;
    String base;
    SetRingtoneService service;
    final List<String> results = new ArrayList<>();

    // MediaStore stand-in: records the inserted row and types it as audio, so the default can be set
    public static class Media extends ContentProvider {
        static ContentValues row;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { row = values; return Uri.withAppendedPath(uri, "7"); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("TONE".getBytes());
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(temp.getRoot().toPath());
        Robolectric.setupContentProvider(Media.class, "media");
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.galviLin.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(32));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void set(String uri, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", "",
                uri.startsWith("http") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", "Audio475508/playlist_2");
        intent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, base + "/tone.mp3"},
                {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_1.wav"},
                {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, base + "/tone.mp3"}};
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            String uri = (String) c[3];
            set(uri, type);
            File file = new File(temp.getRoot(), c[1] + "/" + Uri.parse(uri).getLastPathSegment());
            byte[] source = uri.startsWith("http") ? "TONE".getBytes()
                    : service.getAssets().open("Audio475508/playlist_2/" + uri).readAllBytes();
            assertArrayEquals(source, Files.readAllBytes(file.toPath()));
            assertEquals(file.getAbsolutePath(), Media.row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(Media.row.getAsBoolean((String) c[2]));
            assertTrue(Media.row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"),
                    RingtoneManager.getActualDefaultRingtoneUri(service, type));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void missingTrackReportsErrorAndSetsNothing() {
        set(base + "/none.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
