package com.galviLin;

final class Audio476677Closure17 implements TrackDetailsCallback {
    final Audio476677 activity;
    final AudioItem item;

    @Override
    public final void onTrackDetails(final TrackDetails trackdetails) {
        activity.removeDialog(3);
        Audio476677.access$5300(activity);

        activity.trackInfoTitle = item.title;

        if(trackdetails != null) {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio476677.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio476677.access$5500(activity);
        activity.showDialog(2);
    }
    Audio476677Closure17(Audio476677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
