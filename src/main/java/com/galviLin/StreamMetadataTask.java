/*
 * Reads the artist, album and year tags of a track in doInBackground and passes the result, or
 * null when reading fails, to the callback in onPostExecute.
 */
package com.galviLin;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track given by its URL (a remote file) or path.
final class StreamMetadataTask extends MetadataTask<String, TrackDetails> {
    private final TrackDetailsCallback callback;

    StreamMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // http and https URLs use the overload taking request headers, here none; anything
                // else is passed as a local path.
                if (url.startsWith("http://") || url.startsWith("https://"))
                    retriever.setDataSource(url, new HashMap<String, String>());
                else
                    retriever.setDataSource(url);
                return new TrackDetails(retriever);
            } finally {
                // Runs after the TrackDetails constructor has read the tags, and also when
                // setDataSource throws.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
