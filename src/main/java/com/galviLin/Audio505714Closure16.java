package com.galviLin;

// Referenced classes of package com.galviLin:
//            Audio505714, AudioItem, StreamInfoTask, DownloadResult

final class Audio505714Closure16 implements StreamInfoTask.DownloadListener
{

	Audio505714Closure16(Audio505714 audio505714, AudioItem audioitem)
	{
		activity = audio505714;
		item = audioitem;
	}
    final Audio505714 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audio505714.access$3300(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -3: 
        case -1: 
            activity.lastHtml = s;
            break;
        }
    }
}
