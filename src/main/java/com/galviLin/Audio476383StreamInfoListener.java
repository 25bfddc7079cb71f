/*
 * Passes a downloaded stream-info result for one audio item to the outer object's showTrackInfo.
 * On error, it keeps the error text in lastBadHtml only when the HTTP status code is -3 or -1, and
 * otherwise does nothing.
 */
package com.galviLin;

final class Audio476383StreamInfoListener
implements StreamInfoTask.DownloadListener {
    
    Audio476383StreamInfoListener(Audio476383 audio476383, AudioItem audioItem) {
        this.outer = audio476383;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(DownloadResult streamInfo) {
	this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String error, int httpStatus) {
	if (httpStatus == -3 || httpStatus == -1) {
	    this.outer.lastBadHtml = error;
	}
    }
    
    final Audio476383 outer;
    final AudioItem item;
}
