/*
 * Passes a stream-info download result to the activity's showTrackInfo along with the item. For
 * error codes -3 and -1 it keeps only the error string, in lastBadHtml, and ignores every other
 * code.
 */
package com.galviLin;

final class Audio476679StreamInfoListener implements StreamInfoTask.DownloadListener 
{
    final Audio476679 activity;
    final AudioItem audioItem;

    Audio476679StreamInfoListener(Audio476679 activity, AudioItem audioItem) 
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) 
    {
        this.activity.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String string, int n) 
    {
        if(n == -3 || n == -1) 
        {
            this.activity.lastBadHtml = string;
        }
    }
}
