package com.galviLin;

final class Audio547475Closure18 implements Runnable {

	final Audio547475 this$0;
	final AudioItem atItem;
	
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio547475.access$5300(this$0);
		Audio547475.access$5500(this$0);
		this$0.trackInfoTitle = atItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = atItem.description;
		Audio547475.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
}
    
    Audio547475Closure18(Audio547475 audio547475, AudioItem audioitem)
    {
        this$0 = audio547475 ;
        atItem = audioitem;

    }
}
