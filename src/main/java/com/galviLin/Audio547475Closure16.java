package com.galviLin;

final class Audio547475Closure16 implements StreamInfoTask.DownloadListener {
	
	final Audio547475 this$0;
	final AudioItem atItem;
	
	
	@Override
	public final void onError(String s, int j)
	{
	if (j != -3)
    {
           if (j == -1)
           {
        	   // continue
           }
           else
           {
           	return;
           }
    }
	this$0.lastBadHtml = s;
}
    
    
	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		Audio547475.access$3300(this$0, atItem, downloadresult);
}
    Audio547475Closure16(Audio547475 audio547475, AudioItem audioitem)
    {
        this$0 = audio547475;
        atItem = audioitem;

    }
}
