/*
 * Runnable that shows track info for an item with no tag data: it removes dialog 3, clears the
 * info task and pending item, takes title and description from the item, blanks the other fields,
 * resets scrolling and shows dialog 2.
 */
package com.galviLin;

final class Audio547475ShowUntaggedTrackInfo implements Runnable {

	final Audio547475 activity;
	final AudioItem item;
	
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
}
    
    Audio547475ShowUntaggedTrackInfo(Audio547475 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }
}
