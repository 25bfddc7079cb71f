/*
 * Handles requests one at a time as an IntentService. Each request loads a fresh AudioCacheMap
 * sized by AudioCacheService's default. The outcome goes back as a local broadcast whose action is
 * BROADCAST followed by the result word.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

// Reads the cache map file FILENAME, registers the map with AudioCacheService
// and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
public class AudioCacheLoader extends IntentService {

    private final static String BROADCAST = "com.galviLin.AudioCacheLoader.broadcast.";
    private final static String EXTRA_FILENAME = "com.galviLin.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.read(getFileStreamPath(fileName));
            // The map is registered only after read succeeds, so a failed read leaves any earlier
            // registration under that name as it was.
            AudioCacheService.putCache(fileName, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        // Copying all of the request's extras lets a receiver match the answer to its request, for
        // example by FILENAME.
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
