package com.galviLin;

// Called on the UI thread with the tags of a track, or null when they could not be read.
interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
