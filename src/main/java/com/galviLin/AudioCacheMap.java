/*
 * Keeps each track's cache record in an access-ordered LinkedHashMap capped at a fixed size. When
 * a record is evicted, its file is deleted from the cache directory. Every non-private operation
 * runs under this map's lock, and the private entry helper creates missing records; each creation
 * may evict the least recently used record. The getters read through get and so count as a use,
 * while hasEntry does not. write saves the records in their use order and read adds them back in
 * that order, keeping file name, complete flag and state but not progress.
 */
package com.galviLin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// Maps track URIs (keys) to the CacheItems of their downloaded files.
// AudioCacheService changes it while the saver writes it on another thread,
// so every access is synchronized.
class AudioCacheMap {

    /**
     * Told of each file deleted by an eviction, with the record's key, the file's path and whether
     * File.delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Built with size 0, so any record added to it is evicted again at once and it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Directory of the cached files; AudioCacheService sets it.
    static String cacheDirectory = "";

    DeleteCallback deleteCallback;
    PlaylistSnapshot.StatusListener statusCallback;

    private final Map<String, CacheItem> items;

    // Keeps at most size entries: adding one more drops the least recently used one and deletes its file.
    AudioCacheMap(final int size, DeleteCallback callback) {
        // Access order (true) moves an entry to the end on get and put, so the eldest entry is the
        // least recently used one; 16 and 0.75 are the usual HashMap capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key: with size 2 holding A and B, adding C makes
                // size() 3, so A is removed; at 2 or fewer records nothing is dropped.
                if (size() <= size) {
                    return false;
                }
                // A record without a file name is dropped without touching the disk or calling the
                // callback.
                if (eldest.getValue().fileName.length() > 0) {
                    File file = new File(getCachePath(), eldest.getValue().fileName);
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
        // Assigned after the map is built; removeEldestEntry reads it only when a put runs, by
        // which time it is set.
        deleteCallback = callback;
    }

    // The entry of key, created when missing.
    private CacheItem entry(String key) {
        // Not synchronized itself, because every caller already holds the lock; putting a new
        // record here can evict another record and delete its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh item (empty name, NONE, incomplete) that is not stored, so
        // changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        // The listener runs while this map's lock is held.
        if (statusCallback != null) {
            statusCallback.setStatus(key, state);
        }
    }

    synchronized void setComplete(String key, boolean complete) {
        entry(key).complete = complete;
    }

    synchronized void updateItem(String key, int trackIndex, CacheItem.CacheState state) {
        setStatus(key, state);
    }

    synchronized void updateProgress(String key, int value) {
        entry(key).progress = value;
    }

    String getCachePath() {
        return cacheDirectory;
    }

    // A new, empty file in the cache directory for the download of key,
    // or "" when none can be made (the download then fails).
    synchronized String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        try {
            // createTempFile creates the file on disk with a random part between prefix and
            // suffix, so two downloads with equal names get different files.
            return File.createTempFile("audio", "_" + name, new File(getCachePath())).getPath();
        } catch (IOException e) {
            return "";
        }
    }

    synchronized void setFilePath(String key, String path) {
        // Only the name is stored, so the path must lie in the cache directory for getFilePath and
        // eviction to find the file.
        entry(key).fileName = new File(path).getName();
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    synchronized String getFilePath(String key) {
        String name = getFileName(key);
        return name.length() > 0 ? new File(getCachePath(), name).getPath() : "";
    }

    synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // Needs both the complete flag and a file name; whether the file still exists is not
        // checked.
        return item != null && item.complete && item.fileName.length() > 0;
    }

    // Copies the entries of other into this map; those of other win.
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other; each copied record is a put here, so the merge can evict
        // records and delete their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Format: a record count, then per record the key, file name, complete flag and state
            // name. Records already present are updated, not cleared. An unknown state name throws
            // IllegalArgumentException and a short file throws EOFException, leaving the records
            // read so far in place.
            for (int n = in.readInt(); n > 0; --n) {
                CacheItem item = entry(in.readUTF());
                item.fileName = in.readUTF();
                item.complete = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
        }
    }

    synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().fileName);
                out.writeBoolean(e.getValue().complete);
                out.writeUTF(e.getValue().state.name());
            }
        }
    }
}
