/*
 * Runnable that closes the "getting track info" dialog and opens the track info dialog using only
 * the item's title and description. It leaves artist, album, year and shoutcast blank and resets
 * the scroll position. It also clears the pending task and item, so the outer object no longer
 * treats a lookup as in progress.
 */
package com.galviLin;

final class Audio476383ShowUntaggedTrackInfo
implements Runnable {
    
    Audio476383ShowUntaggedTrackInfo(Audio476383 audio476383, AudioItem audioItem) {
        this.outer = audio476383;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio476383.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio476383.DIALOG_TRACK_INFO);
    }
    
    final Audio476383 outer;
    final AudioItem item;
}
