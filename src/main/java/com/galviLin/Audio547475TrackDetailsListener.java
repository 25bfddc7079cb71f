/*
 * Track-details callback for one item of an Audio547475: it removes dialog 3, clears infoTask and
 * pendingItem, and fills the track-info fields before showing dialog 2. Title and description come
 * from the item, artist, album and year come from the details or become empty strings when details
 * is null, and the scroll position is reset.
 */
package com.galviLin;

final class Audio547475TrackDetailsListener implements TrackDetailsCallback {

	final Audio547475 activity;
	final AudioItem item;

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (details != null)
		{
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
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
		activity.pendingItem = null;
		activity.showDialog(2);
	}

	Audio547475TrackDetailsListener(Audio547475 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;

	}
}
