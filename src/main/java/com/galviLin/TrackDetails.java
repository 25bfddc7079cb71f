package com.galviLin;

import android.media.MediaMetadataRetriever;

// The tags of a track, "" where the track has none.
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    // reads the tags from a retriever whose data source is set
    TrackDetails(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
