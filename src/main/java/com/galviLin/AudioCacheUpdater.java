/*
 * Gets the map registered under AUDIO_CACHE_FILENAME from AudioCacheService, or builds one from
 * that file when none is registered. It then records the entry KEY as complete and DOWNLOADED with
 * PATH as its file, and writes the whole map back to the file. The answer is a local broadcast
 * that echoes the request.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

// Records a finished download in the cache map file AUDIO_CACHE_FILENAME, which
// is not AudioCacheService's current map, and answers SAVED or ERROR.
public class AudioCacheUpdater extends IntentService {

    private final static String BROADCAST = "com.galviLin.AudioCacheUpdater.broadcast.";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.galviLin.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = "com.galviLin.extra.KEY";
    private final static String EXTRA_PATH = "com.galviLin.extra.PATH";

    // Neither AudioCacheService's R.id.audio_download_notification nor AudioCacheSaver's.
    private final static int NOTIFICATION_ID = 1002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: enter the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // The IntentService base then queues the intent for its worker thread, so updates run one
        // after another.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A map built here is not registered with AudioCacheService; only the file gets the
            // update.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    // A missing file is tolerated: the empty map receives the new entry, and write
                    // creates the file.
                    cache.read(file);
                } catch (FileNotFoundException e) {
                    // A map without a file yet.
                }
            }
            // The three setters all run before write, so the file holds the entry already
            // complete. An exception in any of them skips the write and gives ERROR.
            cache.setFilePath(key, request.getStringExtra(EXTRA_PATH));
            cache.setComplete(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        // All request extras, including KEY and PATH, come back so the receiver can tell which
        // download was recorded.
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
