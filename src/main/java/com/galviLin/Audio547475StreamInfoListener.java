/*
 * Download listener tied to one item of an Audio547475: a result goes to the activity's
 * showTrackInfo together with that item, while an error with code -1 or -3 records the failing URL
 * in lastBadHtml.
 */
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
	public final void onResult(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
}
    Audio547475StreamInfoListener(Audio547475 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }
}
