/*
 * Runnable that clears the activity's pending metadata request and opens the track-info dialog
 * from the item's own title and description, since there are no tags to show.
 */
package com.galviLin;

final class Audio476677ShowUntaggedTrackInfo implements Runnable {
    final Audio476677 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(Audio476677.METADATA_PROGRESS_DIALOG);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;

        activity.trackInfoTitle = item.title;
        // Blanked so the dialog shows nothing from a track that was shown earlier.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio476677.TRACK_INFO_DIALOG);
    }

    Audio476677ShowUntaggedTrackInfo(Audio476677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
