/*
 * Fills the activity's track-info fields from the item's title and description alone, with empty
 * artist, album, year and shoutcast values and the scroll reset. It first removes dialog 3 and
 * clears the pending info task and item, then shows dialog 2.
 */
package com.galviLin;

final class Audio476679ShowUntaggedTrackInfo implements Runnable 
{
    final Audio476679 activity;
    final AudioItem audioItem;

    Audio476679ShowUntaggedTrackInfo(Audio476679 activity, AudioItem audioItem) 
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() 
    {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
