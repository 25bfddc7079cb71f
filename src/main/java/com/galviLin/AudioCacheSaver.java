/*
 * Looks up the map that AudioCacheService holds under FILENAME and writes it to the private file
 * of the same name. A missing map or any exception from write gives ERROR, and the exception
 * itself is dropped. Unlike the loader, the answer carries only FILENAME, not the full set of
 * request extras.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

// Writes the registered cache map FILENAME to its file and answers SAVED or ERROR.
public class AudioCacheSaver extends IntentService {

    private final static String BROADCAST = "com.galviLin.AudioCacheSaver.broadcast.";
    private final static String EXTRA_FILENAME = "com.galviLin.extra.FILENAME";

    // Not AudioCacheService's R.id.audio_download_notification.
    private final static int NOTIFICATION_ID = 1001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: enter the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // The IntentService base then queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so only a write that completes turns it into SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (Exception e) {
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        // Receivers can tell which map was saved only by this filename.
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
