/*
 * Listener for a StreamInfoTask that passes a successful result to the activity for display and,
 * on failure, records the response text only for error codes -3 and -1.
 */
package com.galviLin;

final class Audio476677StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Audio476677 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadResult) {
        activity.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String badhtml, int httpresult) {
        // keep the response text for these failure codes
        if(httpresult == -3 || httpresult == -1)
        {
            activity.lastBadHtml = badhtml;
        }
    }

    Audio476677StreamInfoListener(Audio476677 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
