package com.galviLin;

final class Audio476383Closure18
implements Runnable {
    
    Audio476383Closure18(Audio476383 audio476383, AudioItem audioItem) {
        this.outer = audio476383;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio476383.access$5300(this.outer);
        Audio476383.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio476383.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    
    final Audio476383 outer;
    final AudioItem item;
}
