package com.galviLin;

// The cache's view of the tracks of a playlist, keyed by their URIs.
public interface PlaylistSnapshot {

    interface StatusListener {
        void setStatus(String key, CacheItem.CacheState state);
    }

    boolean downloadFile(String fromUri);

    boolean hasEntry(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    void updateItem(String fromUri, int trackIndex, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setComplete(String fromUri, boolean complete);

    void updateProgress(String fromUri, int bytesDownloaded);

    String getCachePath();
}
