/*
 * Points a MediaMetadataRetriever at the byte range that one asset descriptor marks out and builds
 * TrackDetails from it in doInBackground. onPostExecute then hands that result, or null on
 * failure, to the callback.
 */
package com.galviLin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track packed in the app's assets; closes the descriptor it is given.
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsCallback callback;

    AssetMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; try-with-resources closes it however the block ends.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                return new TrackDetails(retriever);
            } finally {
                // release runs even when setDataSource or the TrackDetails constructor throws. The
                // outer catch then turns the error into null, so the callback must accept null.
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
