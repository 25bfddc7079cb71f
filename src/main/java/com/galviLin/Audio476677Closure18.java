package com.galviLin;

final class Audio476677Closure18 implements Runnable {
    final Audio476677 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio476677.access$5300(activity);
        Audio476677.access$5500(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio476677.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio476677Closure18(Audio476677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
