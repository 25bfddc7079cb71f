package com.galviLin;

final class Audio476679Closure17 implements TrackDetailsCallback 
{
    final Audio476679 activity;
    final AudioItem audioItem;

    Audio476679Closure17(Audio476679 activity, AudioItem audioItem) 
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails metadata) 
    {
        this.activity.removeDialog(3);
        Audio476679.access$5300(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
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
        Audio476679.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio476679.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
