/*
 * Turns a track-details lookup into the activity's info dialog: it removes dialog 3, clears
 * infoTask and pendingInfoItem, copies the item's title and description, takes artist, album and
 * year from the metadata, resets the scroll and shows dialog 2.
 */
package com.galviLin;

final class Audio476679TrackDetailsListener implements TrackDetailsCallback 
{
    final Audio476679 activity;
    final AudioItem audioItem;

    Audio476679TrackDetailsListener(Audio476679 activity, AudioItem audioItem) 
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails metadata) 
    {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // Null metadata gives empty strings rather than nulls for artist, album and year, the same
        // as the untagged-track path.
        if(metadata != null) 
        {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else 
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingInfoItem = null;
        this.activity.showDialog(2);
    }
}
