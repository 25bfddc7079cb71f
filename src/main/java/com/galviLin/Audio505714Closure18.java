package com.galviLin;

// Referenced classes of package com.galviLin:
//            Audio505714, AudioItem

final class Audio505714Closure18
    implements Runnable
{

	Audio505714Closure18(Audio505714 audio505714, AudioItem audioitem)
	{
		activity = audio505714;
		item = audioitem;
	}
    final Audio505714 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio505714.access$5300(activity);
        Audio505714.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio505714.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
