/*
 * Callback that receives looked-up track details, clears the activity's metadata progress state
 * and opens the track-info dialog. Artist, album and year come from the details, and the title and
 * description come from the item.
 */
package com.galviLin;

final class Audio476677TrackDetailsListener implements TrackDetailsCallback {
    final Audio476677 activity;
    final AudioItem item;

    @Override
    public final void onTrackDetails(final TrackDetails trackdetails) {
        activity.removeDialog(Audio476677.METADATA_PROGRESS_DIALOG);
        activity.metadataTask = null;

        activity.trackInfoTitle = item.title;

        // With no details, the tag fields are blanked so nothing is carried over from an earlier
        // track.
        if(trackdetails != null) {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared before the dialog opens, so the finished request is no longer treated as
        // pending.
        activity.pendingTrackItem = null;
        activity.showDialog(Audio476677.TRACK_INFO_DIALOG);
    }
    Audio476677TrackDetailsListener(Audio476677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
