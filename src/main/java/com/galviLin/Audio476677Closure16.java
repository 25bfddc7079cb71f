package com.galviLin;

final class Audio476677Closure16 implements StreamInfoTask.DownloadListener {
    final Audio476677 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio476677.access$3300(activity, item, downloadResult);
    }

    @Override
    public final void onError(String badhtml, int httpresult) {
        // keep the response text for these failure codes
        if(httpresult == -3 || httpresult == -1)
        {
            activity.lastBadHtml = badhtml;
        }
    }

    Audio476677Closure16(Audio476677 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
