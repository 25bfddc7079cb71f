package com.galviLin;

// Referenced classes of package com.galviLin:
//            Audio505714, AudioItem, TrackDetails

final class Audio505714Closure17 implements TrackDetailsCallback
{

	Audio505714Closure17(Audio505714 audio505714, AudioItem audioitem)
	{
		activity = audio505714;
		item = audioitem;
	}
    final Audio505714 activity;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        Audio505714.access$5300(activity);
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
        Audio505714.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio505714.access$5500(activity);
        activity.showDialog(2);
    }
}
