/*
 * Fills the activity's track info fields for one item when details arrive, clears the pending task
 * and item, then swaps the progress dialog for the track info dialog.
 */
package com.galviLin;

final class Audio505714TrackDetailsListener implements TrackDetailsCallback
{

	Audio505714TrackDetailsListener(Audio505714 audio505714, AudioItem audioitem)
	{
		activity = audio505714;
		item = audioitem;
	}
    final Audio505714 activity;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        activity.removeDialog(Audio505714.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank instead, so the dialog still opens
        // with the title and description.
        if (trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfoItem = null;
        activity.showDialog(Audio505714.DIALOG_TRACK_INFO);
    }
}
