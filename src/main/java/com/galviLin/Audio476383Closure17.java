package com.galviLin;

final class Audio476383Closure17
implements TrackDetailsCallback {
    
    Audio476383Closure17(Audio476383 audio476383, AudioItem audioItem) {
        this.outer = audio476383;
        this.item = audioItem;
    }
    
    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        this.outer.removeDialog(3);
        Audio476383.access$5300(this.outer);
        
        this.outer.infoTitle = this.item.title;
        
        if (details != null) {
            this.outer.infoArtist = details.artist;
            this.outer.infoAlbum = details.album;
            this.outer.infoDescription = details.description;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoDescription = "";
        }
        
        this.outer.infoNotes = "";
        this.outer.infoPath = this.item.path;
        Audio476383.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio476383.access$5500(this.outer);
        
        this.outer.showDialog(2);
    }
    
    final Audio476383 outer;
    final AudioItem item;
}
