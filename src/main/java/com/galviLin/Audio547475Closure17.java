package com.galviLin;

final class Audio547475Closure17 implements TrackDetailsCallback {

	final Audio547475 this$0;
	final AudioItem atItem;

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		this$0.removeDialog(3);
		Audio547475.access$5300(this$0);
		this$0.trackInfoTitle = atItem.title;
		if (trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = atItem.description;
		Audio547475.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio547475.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audio547475Closure17(Audio547475 audio547475, AudioItem audioitem)
	{
		this$0 = audio547475 ;
		atItem = audioitem;

	}
}
