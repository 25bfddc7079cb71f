package com.galviLin;

final class Audio476383Closure16
implements StreamInfoTask.DownloadListener {
    
    Audio476383Closure16(Audio476383 audio476383, AudioItem audioItem) {
        this.outer = audio476383;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(DownloadResult streamInfo) {
	Audio476383.access$3300(this.outer, this.item, streamInfo);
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
