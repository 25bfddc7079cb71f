package com.galviLin;

// An entry of an AudioCacheMap: the cached file of one track and its state.
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Name of the file inside the cache directory.
    public String fileName = "";
    public boolean complete;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
