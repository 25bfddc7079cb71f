package com.galviLin;

final class Audio476383Closure17
implements TrackDetailsCallback {
    
    Audio476383Closure17(Audio476383 audio476383, AudioItem audioItem) {
        this.outer = audio476383;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.outer.removeDialog(3);
        Audio476383.access$5300(this.outer);
        
        this.outer.trackInfoTitle = this.item.title;
        
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio476383.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio476383.access$5500(this.outer);
        
        this.outer.showDialog(2);
    }
    
    final Audio476383 outer;
    final AudioItem item;
}
