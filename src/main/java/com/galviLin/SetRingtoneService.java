package com.galviLin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Copies a track into the public ringtone, notification or alarm folder through the media store
// and makes it the default sound of that type.
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below completes; an IOException at any step still ends in
        // this broadcast.
        String result = "com.galviLin.SetRingtoneService.ERROR";
        try {
            // Any type other than notification or alarm goes to the ringtones folder.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            else if (type == RingtoneManager.TYPE_ALARM)
                directory = Environment.DIRECTORY_ALARMS;
            // The last URI segment names the copy, and its extension alone gives the MIME type
            // below.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in;
            // Bundled tracks are read from the assets, under folder when one is given; any other
            // track is read from its URL.
            if (item.isAsset())
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            else
                in = new URL(item.uri).openStream();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            File file = null;
            OutputStream out;
            // The outer finally closes the input even when opening or writing the output throws.
            try {
                // From API 29 on the media store owns the file: the row is inserted first and written through its URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // A row for the same path from an earlier set would make the insert below fail.
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies in 8192-byte chunks until read reports the end of the stream.
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Before API 29 the row is inserted only after the file is fully written and any old
            // row for the path is gone. From API 29 uri was set by the earlier insert.
            if (file != null)
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "com.galviLin.SetRingtoneService.RINGTONE_SET";
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
