/*
 * Shows track info for an item without tag details: closes the getting-track-info dialog, clears
 * the activity's pending task and item, fills the info fields from the item's title and
 * description with artist, album, year and shoutcast blank, resets the scroll and opens the track
 * info dialog.
 */
package com.galviLin;

final class Audio505714ShowUntaggedTrackInfo
    implements Runnable
{

	Audio505714ShowUntaggedTrackInfo(Audio505714 audio505714, AudioItem audioitem)
	{
		activity = audio505714;
		item = audioitem;
	}
    final Audio505714 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio505714.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio505714.DIALOG_TRACK_INFO);
    }
}
