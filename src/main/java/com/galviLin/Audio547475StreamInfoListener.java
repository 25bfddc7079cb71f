package com.galviLin;

final class Audio547475StreamInfoListener implements StreamInfoTask.DownloadListener {
	
	final Audio547475 activity;
	final AudioItem item;
	
	
	@Override
	public final void onError(String url, int code)
	{
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = url;
		}
	}
    
    
	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		activity.showTrackInfo(item, downloadresult);
}
    Audio547475StreamInfoListener(Audio547475 audio547475, AudioItem audioitem)
    {
        activity = audio547475;
        item = audioitem;

    }
}
