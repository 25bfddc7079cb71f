package com.galviLin;

final class Audio476679Closure18 implements Runnable 
{
    final Audio476679 activity;
    final AudioItem audioItem;

    Audio476679Closure18(Audio476679 activity, AudioItem audioItem) 
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() 
    {
        this.activity.removeDialog(3);
        Audio476679.access$5300(this.activity);
        Audio476679.access$5500(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio476679.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
