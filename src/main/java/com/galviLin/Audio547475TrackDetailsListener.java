package com.galviLin;

final class Audio547475TrackDetailsListener implements TrackDetailsCallback {

	final Audio547475 activity;
	final AudioItem item;

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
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
		activity.pendingItem = null;
		activity.showDialog(2);
	}

	Audio547475TrackDetailsListener(Audio547475 audio547475, AudioItem audioitem)
	{
		activity = audio547475 ;
		item = audioitem;

	}
}
