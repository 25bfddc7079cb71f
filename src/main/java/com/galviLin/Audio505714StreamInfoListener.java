/*
 * Receives stream info download results for one item and forwards a result, with that item, to the
 * activity's showTrackInfo.
 */
package com.galviLin;

final class Audio505714StreamInfoListener implements StreamInfoTask.DownloadListener
{

	Audio505714StreamInfoListener(Audio505714 audio505714, AudioItem audioitem)
	{
		activity = audio505714;
		item = audioitem;
	}
    final Audio505714 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their text in lastHtml; any other error code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            activity.lastHtml = s;
            break;
        }
    }
}
