package com.galviLin;

// A SHOUTcast status page (7.html), parsed by StreamInfoTask.
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // non-zero when a source is on air
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // kbps
    final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    // the one result that stands for "no page": callers compare with it by identity
    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
