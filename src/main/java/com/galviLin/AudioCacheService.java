/*
 * Keeps an in-memory map of downloaded audio entries for the selected cache file and coordinates
 * helper services: FileDownloader fetches files, and AudioCacheLoader and AudioCacheSaver read and
 * write cache maps. AudioCacheUpdater records finished downloads that belong to another cache
 * file. Requests arrive as intents in onStartCommand or as calls on the bound service. Results
 * come back as local broadcasts to four receivers, which update currentCache and re-broadcast
 * under this service's own actions. A static registry keyed by cache file name holds the maps. The
 * pendingDownloads set and the activeDownloads counter keep the service in the foreground until
 * the last download ends, and then a save runs if anything changed since the last save.
 */
package com.galviLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that downloads audio files and keeps track of them in AudioCacheMaps.
public class AudioCacheService extends Service implements PlaylistSnapshot
{
    // Broadcast Actions:

    // [Receives] from FileDownloader when a file has been downloaded
    private final static String FILEDOWNLOADER_BROADCAST_DOWNLOADED = "com.galviLin.FileDownloader.broadcast.DOWNLOADED";

    // [Receives] from FileDownloader when a file download has begun
    private final static String FILEDOWNLOADER_BROADCAST_DOWNLOADING = "com.galviLin.FileDownloader.broadcast.DOWNLOADING";

    // [Receives] from FileDownloader to report progress of a file download
    private final static String FILEDOWNLOADER_BROADCAST_PROGRESS = "com.galviLin.FileDownloader.broadcast.PROGRESS";

    // [Receives] from FileDownloader when a file download has been cancelled
    private final static String FILEDOWNLOADER_BROADCAST_CANCELLED = "com.galviLin.FileDownloader.broadcast.CANCELLED";

    // [Receives] from FileDownloader when there is a problem with downloading the file
    private final static String FILEDOWNLOADER_BROADCAST_ERROR = "com.galviLin.FileDownloader.broadcast.ERROR";


    // [Receives] FROM AudioCacheSaver to indicate the cache map was saved
    // to disk storage
    private final static String SAVER_BROADCAST_SAVED = "com.galviLin.AudioCacheSaver.broadcast.SAVED";

    // [Receives] FROM AudioCacheSaver after a cache map save request was cancelled.
    private final static String SAVER_BROADCAST_CANCELLED = "com.galviLin.AudioCacheSaver.broadcast.CANCELLED";

    // [Receives] FROM AudioCacheSaver when a cache map save request failed
    private final static String SAVER_BROADCAST_ERROR = "com.galviLin.AudioCacheSaver.broadcast.ERROR";


    // [Receives] FROM AudioCacheLoader to indicate the cache map was loaded from disk storage
    private final static String LOADER_BROADCAST_LOADED = "com.galviLin.AudioCacheLoader.broadcast.LOADED";

    // [Receives] FROM AudioCacheLoader after a cache map request was cancelled.
    private final static String LOADER_BROADCAST_CANCELLED = "com.galviLin.AudioCacheLoader.broadcast.CANCELLED";

    // [Receives] FROM AudioCacheLoader after a cache map request did not find
    // a file to load.
    private final static String LOADER_BROADCAST_FILE_NOT_FOUND = "com.galviLin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    // [Receives] FROM AudioCacheLoader when a cache map request failed
    private final static String LOADER_BROADCAST_ERROR = "com.galviLin.AudioCacheLoader.broadcast.ERROR";


    // [Receives] FROM AudioCacheUpdater service when a file has been downloaded and its
    // cache map entry has been updated
    private final static String UPDATER_BROADCAST_SAVED = "com.galviLin.AudioCacheUpdater.broadcast.SAVED";

    // [Receives] FROM AudioCacheUpdater service when a update request was cancelled
    private final static String UPDATER_BROADCAST_CANCELLED = "com.galviLin.AudioCacheUpdater.broadcast.CANCELLED";

    // [Receives] FROM AudioCacheUpdater service when an update request failed
    private final static String UPDATER_BROADCAST_ERROR = "com.galviLin.AudioCacheUpdater.broadcast.ERROR";

    // [Sends] to AudioCacheUpdater when a download finished for another cache file
    private final static String UPDATER_ACTION_SET_DOWNLOADED = "com.galviLin.AudioCacheUpdater.action.SET_DOWNLOADED";


    // [Receives] request to download a file
    private final static String SERVICE_ACTION_DOWNLOAD = "com.galviLin.AudioCache.action.DOWNLOAD";

    // [Receives] request to load a cache map from disk storage
    private final static String SERVICE_ACTION_LOAD_CACHE = "com.galviLin.AudioCache.action.LOAD_CACHE";

    // [Receives] request to save the cache map to disk storage
    private final static String SERVICE_ACTION_SAVE_CACHE = "com.galviLin.AudioCache.action.SAVE_CACHE";

    // [Sends] to FileDownloader to cancel a download
    private final static String SERVICE_ACTION_CANCEL_DOWNLOAD = "com.galviLin.FileDownloader.action.CANCEL";

    /**
     * onStartCommand handles START by returning at once, does nothing for SET_ITEM, and for DELETE
     * removes the downloaded file of the entry named in FROM_URI.
     */
    private final static String SERVICE_ACTION_START = "com.galviLin.AudioCache.action.START";
    private final static String SERVICE_ACTION_SET_ITEM = "com.galviLin.AudioCache.action.SET_ITEM";
    private final static String SERVICE_ACTION_DELETE = "com.galviLin.AudioCache.action.DELETE";

    // [Broadcasts] reports a file download successfully completed
    private final static String SERVICE_BROADCAST_DOWNLOADED = "com.galviLin.AudioCache.broadcast.DOWNLOADED";

    // [Broadcasts] reports that a file download is under way.
    private final static String SERVICE_BROADCAST_DOWNLOADING = "com.galviLin.AudioCache.broadcast.DOWNLOADING";

    // [Broadcasts] a file was requested for download, and an existing
    // file already satisfying that request was found in the cache
    private final static String SERVICE_BROADCAST_ALREADY_IN_CACHE = "com.galviLin.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * An ERROR broadcast carries either a message in the FILE extra, or a key in FILE plus a
     * message in ERROR_MESSAGE, depending on which method sends it.
     */
    private final static String SERVICE_BROADCAST_ERROR = "com.galviLin.AudioCache.broadcast.ERROR";
    /**
     * DELETED carries the entry key in FROM_URI and the removed file's path in TO_PATH.
     */
    private final static String SERVICE_BROADCAST_DELETED = "com.galviLin.AudioCache.broadcast.DELETED";

    // [Broadcasts] a cache load or save was cancelled
    private final static String SERVICE_BROADCAST_CANCELLED = "com.galviLin.AudioCache.broadcast.CANCELLED";

    /**
     * SAVED and LOADED carry the cache file name in the FILENAME extra.
     */
    private final static String SERVICE_BROADCAST_SAVED = "com.galviLin.AudioCache.broadcast.SAVED";
    private final static String SERVICE_BROADCAST_LOADED = "com.galviLin.AudioCache.broadcast.LOADED";

    /**
     * STATUS_CHANGE carries the CacheState name in STATUS and the entry key in FILE.
     */
    private final static String SERVICE_BROADCAST_STATUS_CHANGE = "com.galviLin.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * The source URI of a download, which is also the key of its entry in an AudioCacheMap.
     */
    private final static String SERVICE_EXTRA_FROM_URI = "com.galviLin.extra.FROM_URI";

    /**
     * Read from DOWNLOAD requests. The intent passed on to FileDownloader always carries false
     * here.
     */
    private final static String SERVICE_EXTRA_OVERWRITE = "com.galviLin.extra.OVERWRITE";

    /**
     * When AUTOPLAY is true, the PendingIntent under AUTOPLAY_INTENT is sent once the download is
     * recorded.
     */
    private final static String SERVICE_EXTRA_AUTOPLAY = "com.galviLin.extra.AUTOPLAY";
    private final static String SERVICE_EXTRA_AUTOPLAY_INTENT = "com.galviLin.extra.AUTOPLAY_INTENT";

    /**
     * TO_PATH is the download destination. KEY and PATH carry the same key and path in messages to
     * and from AudioCacheUpdater.
     */
    private final static String SERVICE_EXTRA_TO_PATH = "com.galviLin.extra.TO_PATH";
    private final static String SERVICE_EXTRA_KEY = "com.galviLin.extra.KEY";
    private final static String SERVICE_EXTRA_PATH = "com.galviLin.extra.PATH";

    /**
     * Names a cache map file in loader, saver and service save/load messages.
     */
    private final static String SERVICE_EXTRA_FILENAME = "com.galviLin.extra.FILENAME";

    /**
     * ONLY_IF_CHANGED makes SAVE_CACHE skip the save when hasChanged is false. MERGE_AND_DELETE
     * marks loader requests made by requestMerge, so that their results take the merge path.
     */
    private final static String SERVICE_EXTRA_ONLY_IF_CHANGED = "com.galviLin.extra.ONLY_IF_CHANGED";
    private final static String SERVICE_EXTRA_MERGE_AND_DELETE = "com.galviLin.extra.MERGE_AND_DELETE";

    /**
     * In outgoing broadcasts this holds an entry key, or for some errors the error text.
     */
    private final static String SERVICE_EXTRA_FILE = "com.galviLin.extra.FILE";
    private final static String SERVICE_EXTRA_STATUS = "com.galviLin.extra.STATUS";
    private final static String SERVICE_EXTRA_ERROR_MESSAGE = "com.galviLin.extra.ERROR_MESSAGE";

    /**
     * Package-visible name of the shared preferences file that holds the not-found flags.
     */
    static final String PREFS_NAME = "AudioCacheService";

    /**
     * Prefix of the preference key for a cache file. For example, the name "b.cache" is stored as
     * "notfound_b.cache".
     */
    private static final String PREF_NAME_NOT_FOUND = "notfound_";

    /**
     * Progress values are read as longs, with 0 used when the extra is missing.
     */
    private final static String SERVICE_EXTRA_PROGRESS_BYTES = "com.galviLin.extra.PROGRESS_BYTES";
    private final static String SERVICE_EXTRA_TOTAL_BYTES = "com.galviLin.extra.TOTAL_BYTES";

    /**
     * Wall-clock time when a download or cancel request was sent.
     */
    private final static String SERVICE_EXTRA_TIMESTAMP = "com.galviLin.extra.TIMESTAMP";

    /**
     * Sent to FileDownloader: the Accept header to request and the list of MIME types to reject.
     */
    private final static String SERVICE_EXTRA_ACCEPT_HEADER = "com.galviLin.extra.ACCEPT_HEADER";
    private final static String SERVICE_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galviLin.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The cache file that was current when a download was requested. Receivers compare it with
     * currentFileName to tell whether a result belongs to the selected map.
     */
    private final static String SERVICE_EXTRA_AUDIO_CACHE_FILENAME = "com.galviLin.extra.AUDIO_CACHE_FILENAME";


    // Size used when creating a new AudioCacheMap.
    private static int defaultCacheSize = 1024;

    /**
     * Package-visible access to the capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return defaultCacheSize;
    }

    // Cache maps by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty key is ignored. The registry is created on first use. A null cache removes
     * the key, because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            cacheMaps.put(key, cache);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        AudioCacheMap cache = null;
        if (cacheMaps != null) {
            cache = cacheMaps.get(key);
        }
        return cache;
    }

    // Remembers that a cache file should not be loaded again for merging.
    private static void markNotFound(Context context, String key) {
        // Empty names are ignored, so no flag is ever stored under the bare prefix.
        if (key == null || key.length() <= 0) {
            return;
        }

        // MODE_PRIVATE keeps the flags readable only by this app.
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;

        // apply() writes in the background, but the in-memory value is visible to isNotFound at
        // once. The flag persists across restarts, and nothing here clears it.
        editor.putBoolean(PREF_NAME_NOT_FOUND + key, true);
        editor.apply();
    }

    /**
     * Returns true only when markNotFound stored the flag for this name. requestMerge uses the
     * result to skip cache files that are known to be gone.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return false;

        return sp.getBoolean(PREF_NAME_NOT_FOUND + key, false);
    }

    /**
     * Assigned in onCreate. Every broadcast this service sends and receives goes through it, so
     * delivery stays within this process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each download started by download() adds one through showForegroundNotification. Each
     * finished, cancelled or failed pending download subtracts one, and the count is clamped at
     * zero. When it reaches zero, the service saves if anything changed and leaves the foreground.
     */
    private int activeDownloads;

    // Used for ensuring after download broadcasts that the
    // given AudioCacheService instance was responsible for
    // downloading the row being updated.
    private String currentFileName = "";
    /**
     * A file whose load waits for the current save. When the saver reports back, any name held
     * here is loaded and the field is cleared.
     */
    private String queuedFileName = "";
    /**
     * The file with a loader request outstanding. loadFile will not start a second load for it,
     * and the CANCELLED, FILE_NOT_FOUND and ERROR results count only when they name it.
     */
    private String loadingFileName;
    /**
     * The file with a save outstanding, or empty. requestSave refuses another save of the same
     * file until a saver result clears this field.
     */
    private String savingFileName;
    /**
     * lastModified is updated on every status change and after loads and merges. lastSaved takes
     * saveRequested when a save succeeds. For example, if a change happens at 5000, a save is
     * requested at 6000 and another change arrives at 6500, then after SAVED lastSaved is 6000 <
     * 6500, so hasChanged stays true.
     */
    private long lastModified;
    private long lastSaved;
    // When the save in progress was requested: changes after it are not yet saved.
    private long saveRequested;

    // When a file is queued to be downloaded (or actually downloading),
    // store a reference to it here to avoid requesting it again.
    // This reference is removed when the file is successfully or
    // unsuccessfully downloaded (including being cancelled).
    private Set<String> pendingDownloads;

    /**
     * The manager comes from onCreate. The builder is created once and reused, so each progress
     * update changes the same notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Counts an active download and keeps the service in the foreground.
    private void showForegroundNotification(Notification notification) {
        // The counter rises on every call, even though one notification id is reused. Each
        // download therefore needs a matching decrement before the service leaves the foreground.
        ++activeDownloads;
        // Reusing the same id replaces the existing foreground notification instead of adding
        // another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy. The null checks stop a
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map that becomes current. It turns the map's deletion results into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                // The error text includes the path that could not be removed.
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map used before any cache file is selected. onCreate attaches statusCallback to it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize, deleteCallback);

    /**
     * Optional extra listener. It is told about each status change after the broadcast is sent.
     */
    private PlaylistSnapshot.StatusListener listener;

    /**
     * Installed as the statusCallback of every map made current. Stamping lastModified first is
     * what makes saveIfChanged notice status changes.
     */
    private PlaylistSnapshot.StatusListener statusCallback = new PlaylistSnapshot.StatusListener()
    {
        @Override
        public final void setStatus(String key, CacheItem.CacheState state) {
            lastModified = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.setStatus(key, state);
            }
        }
    };

    /**
     * Built lazily on the "audio_cache" channel that onCreate creates on API 26 and later. The
     * same builder serves the initial notification from download() and every progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    // [Receives] results from AudioCacheUpdater after it has recorded a
    // downloaded file in its cache map.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the three AudioCacheUpdater outcomes. For a key this instance holds as pending,
         * it removes the key and releases that download's foreground hold. Results for other keys
         * are broadcast as DOWNLOADED only when saved, and otherwise ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The autoplay intent is sent before the pending check, so it fires even when this
            // instance did not track the download.
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(SERVICE_EXTRA_KEY);
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra(SERVICE_EXTRA_PATH);

                // If the PendingIntent's target has been cancelled, send() throws
                // CanceledException. That is swallowed and the rest of the handling continues.
                if (intent.getBooleanExtra(SERVICE_EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            SERVICE_EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch(PendingIntent.CanceledException ex) { }
                    }
                }

                // A key that is not pending has no foreground hold to release, so it only gets the
                // DOWNLOADED broadcast.
                if (!isPending(key)) {
                    broadcastDownloaded(key, path);
                    return;
                }

                // Remove the key from the list of pending downloads
                if (pendingDownloads != null) {
                    // An empty set is dropped to null. markPending recreates it and isPending
                    // treats null as "nothing pending".
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                // Broadcast the download is complete
                broadcastDownloaded(key, path);

                // Once the last hold is gone, the save is requested before stopForeground(true)
                // removes the notification.
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(SERVICE_EXTRA_KEY);
                if (key == null || key.length() <= 0) return;
                // Cancellations and errors for keys this instance is not tracking are ignored
                // without any broadcast.
                if (!isPending(key)) return;

                // Remove the key from the list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                // Same release steps as for a saved result.
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(SERVICE_EXTRA_KEY);
                if (key == null || key.length() <= 0) return;
                if (!isPending(key)) return;

                // Remove the key from the list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                // Same release steps as for a saved result.
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    // Remember a download this service has queued or started.
    private void markPending(String key) {
        // The set is created on demand. Adding a key twice leaves one copy, so the DOWNLOADING
        // broadcast can re-add a key that download() already added.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe. Returns false for a null key or when nothing is pending.
        return (pendingDownloads != null
                        && key != null
                        && pendingDownloads.contains(key));
    }

    // [Receives] download status broadcasts from FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each action is checked with a separate if, but only one action matches each intent. A
         * return leaves the whole method.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Whether the download was requested for the current cache file.
            final String fileName = intent.getStringExtra(SERVICE_EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while "a.cache" was current, and "b.cache" was selected
            // afterwards. The extra is "a.cache", so isCurrent is false. The result is then
            // applied to the current map only if that map also has the key, and DOWNLOADED is
            // still forwarded to AudioCacheUpdater.
            final boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            // DOWNLOADING
            if (FILEDOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {

                // Mark the entry as downloading
                String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);
                if (key == null || key.length() <= 0)
                    return;

                // A download for another cache file whose key is absent from this map is not shown
                // as downloading here.
                if (!isCurrent && !currentCache.hasEntry(key)) return;

                String filePath = intent.getStringExtra(SERVICE_EXTRA_TO_PATH);

                currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // Recording the key lets the later DOWNLOADED, CANCELLED or ERROR broadcast
                // release the hold. activeDownloads is not changed here.
                markPending(key);

                broadcastDownloading(key, filePath);

            }

            // DOWNLOADED
            if (FILEDOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {

                // Update the cache with the downloaded file's filepath
                String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);
                // An intent without a key is dropped before both the local update and the forward.
                if (key == null || key.length() <= 0) return;

                if (isCurrent || currentCache.hasEntry(key)) {

                    String filePath = intent.getStringExtra(SERVICE_EXTRA_TO_PATH);

                    // setComplete runs before setStatus. The status change goes through
                    // statusCallback, which stamps lastModified so the new entry is saved later.
                    currentCache.setComplete(key, true);

                    // Mark the entry as downloaded
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    // If autoplay option is set, pass this along
                    if (intent.getBooleanExtra(SERVICE_EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(SERVICE_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Worked out before the key is removed below, because after removal
                    // isPending(key) would return false.
                    boolean isPending = (isCurrent || isPending(key));

                    // Remove the key from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, filePath);

                    // Release this download's hold on the foreground state
                    if (isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If the download was requested for another cache file,
                // hand it to AudioCacheUpdater so that cache map records it.
                if (!isCurrent) {
                    String filePath = intent.getStringExtra(SERVICE_EXTRA_TO_PATH);
                    // All three values must be non-empty. Otherwise nothing is forwarded.
                    if (!TextUtils.isEmpty(key)
                            && !TextUtils.isEmpty(fileName)
                            && !TextUtils.isEmpty(filePath)) {

                        Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        // Copies every original extra, including the autoplay ones, so
                        // AudioCacheUpdater can send the autoplay intent. The three puts below
                        // then set the fields it reads.
                        updateIntent.putExtras(intent.getExtras());

                        updateIntent.putExtra(SERVICE_EXTRA_AUDIO_CACHE_FILENAME, fileName);
                        updateIntent.putExtra(SERVICE_EXTRA_KEY, key);
                        updateIntent.putExtra(SERVICE_EXTRA_PATH, filePath);

                        // ContextCompat uses startForegroundService on API 26 and later, and
                        // startService on earlier versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // PROGRESS
            if (FILEDOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                // Update the notification with the progress
                String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);
                // Progress for a download that belongs to neither the current file nor an entry of
                // this map leaves the notification unchanged.
                if (key == null || key.length() <= 0) return;

                if (!isCurrent && !currentCache.hasEntry(key)) {
                    return;
                }

                long progressBytes =
                        intent.getLongExtra(SERVICE_EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(SERVICE_EXTRA_TOTAL_BYTES, 0);

                String filePath = intent.getStringExtra(SERVICE_EXTRA_TO_PATH);

                // The display name is the last path segment. For example,
                // "/files/audio_cache/x.mp3" has its last '/' at index 17, so substring(18) gives
                // "x.mp3". A backslash is tried when there is no '/', the whole path is used when
                // there is neither, and the name is empty when the path is null.
                String displayName = "";
                if (filePath != null) {
                    int slash = filePath.lastIndexOf('/');
                    if (slash < 0) {
                        slash = filePath.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        ++slash;
                        displayName = filePath.substring(slash);
                    } else {
                        displayName = filePath;
                    }
                }
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // CANCELLED
            if (FILEDOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) return;

                if (!isCurrent && !currentCache.hasEntry(key)) {
                    return;
                }

                // The status becomes CANCELLED even for downloads this instance did not track. The
                // check below decides only whether a hold is released.
                currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                // For the current file, isCurrent alone lets the release run even when the key was
                // never marked pending.
                if (!isCurrent && !isPending(key)) {
                    return;
                }

                // Remove the key from the list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } // End CANCELLED

            // ERROR
            if (FILEDOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) return;

                if (!isCurrent && !currentCache.hasEntry(key)) {
                    return;
                }

                currentCache.setStatus(key, CacheItem.CacheState.ERROR);

                String errorMessage =
                        intent.getStringExtra(SERVICE_EXTRA_ERROR_MESSAGE);
                // A non-empty message goes in the FILE extra. Otherwise broadcastError sends an
                // empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // The error message is passed in the FILE extra
                    Intent broadcast = new Intent();
                    broadcast.setAction(SERVICE_BROADCAST_ERROR);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(SERVICE_EXTRA_FILE, errorMessage);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }

                // As with cancellation, the entry shows ERROR, but only pending or current
                // downloads release a hold.
                if (!isCurrent && !isPending(key)) {
                    return;
                }

                // Remove the key from the list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } // End ERROR

        }

    }

    /**
     * Skips a missing name, a null map, or a file whose save is still outstanding. The map is
     * registered under the name before the saver starts, because the save intent carries only the
     * file name.
     */
    private void requestSave(String file, AudioCacheMap cache) {
        if (file == null || file.length() <= 0 || cache == null
                || file.equals(savingFileName))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putCache(file, cache);
        saveIntent.putExtra(SERVICE_EXTRA_FILENAME, file);

        // Set before starting the saver, so repeated requests for this file are suppressed until
        // the saver reports back.
        savingFileName = file;
        // Becomes lastSaved on success. Changes stamped after this moment therefore still count as
        // unsaved.
        saveRequested = System.currentTimeMillis();

        // Started as a foreground service on API 26 and later, through ContextCompat.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    // Select the AudioCacheMap stored under fileName as the current cache.
    private void selectCache(String fileName, boolean merge) {
        // Uses the map registered under the name if there is one. Otherwise it creates an empty
        // map, registers it and asks the loader to fill it. currentCache and currentFileName both
        // end up pointing at the selected file.
        AudioCacheMap cache = getCache(fileName);

        // If there isn't already an AudioCacheMap stored with that key,
        // then create one and immediately ask the AudioCacheLoader to
        // attempt to populate it from the file in storage.
        if (cache == null) {
            // A new map gets deleteCallback through its constructor and statusCallback by
            // assignment. It becomes current before the load starts, so downloads can use it at
            // once.
            cache = new AudioCacheMap(defaultCacheSize, deleteCallback);
            cache.statusCallback = statusCallback;
            currentCache = cache;
            putCache(fileName, currentCache);

            // Load the equivalent cache file in storage:
            loadFile(fileName);
        } else {
            // Set the delete callback.
            cache.deleteCallback = deleteCallback;

            // Set the status callback.
            cache.statusCallback = statusCallback;

            // Merge the current cache into the selected one.
            if (merge
                    && currentCache != null
                    && cache != currentCache) {
                // Merging happens only when the caller asks for it and the two maps differ.
                // Merging a map into itself is never attempted.
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }
        // Updated in both branches, so later isCurrent checks and download tags refer to the newly
        // selected file.
        currentFileName = fileName;
    }

    /**
     * Sent by download() when the requested file already exists, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(SERVICE_BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SERVICE_EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(SERVICE_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // [Receives] AudioCacheSaverReceiver after a save of the cache map to
    // disk has completed.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Results count only when they name the file in savingFileName. Results for any other save
         * are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Re-broadcast this notification for other listeners
                    lastSaved = saveRequested;

                    Intent broadcast = new Intent();
                    broadcast.setAction(SERVICE_BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(SERVICE_EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // Clearing the name lets requestSave accept the next save of this file.
                    savingFileName = "";

                    // A load that was queued behind this save starts now. The cancelled and error
                    // branches below do the same.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            }
        }

    }


    // [Receives] results from AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader results. Merge requests, marked by MERGE_AND_DELETE, are resolved
         * completely before the code for normal loads, and a normal load counts only if its file
         * is still current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);

                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // true when the request came from requestMerge, where fileName is the alternate
                // cache to fold in.
                final boolean merge = intent.getBooleanExtra(
                        SERVICE_EXTRA_MERGE_AND_DELETE, false);

                if (merge) {

                    // fileName == alternate file to load
                    boolean mergedAndDeleted = false;

                    // If fileName is different than AudioCacheService's
                    // current file name.
                    if (!fileName.equals(currentFileName)) {
                        // If nothing is registered under the alternate name, nothing is merged,
                        // deleted or broadcast.
                        AudioCacheMap merged = getCache(fileName);
                        if (merged != null) {
                            merged.deleteCallback = deleteCallback;
                            merged.statusCallback = statusCallback;

                            // Carry over the entries of the current cache.
                            if (merged != currentCache && currentCache != null) {
                                // Entries of the current map are copied into the alternate map,
                                // which then replaces it under the current name. The alternate
                                // map's own entries are kept.
                                merged.mergeFrom(currentCache);
                            }

                            // Switch to alternate cache
                            currentCache = merged;

                            // Put current cache (to ensure a consistent reference)
                            putCache(currentFileName, currentCache);

                            // Now dispose of existing cache map
                            File file = getFileStreamPath(fileName);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The file is deleted in the background. A failure is reported
                                // with an empty key, because the file is not a download entry.
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (!success) {
                                            broadcastErrorMessage("", getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }

                            // Mark the merged-and-deleted cache as no longer available
                            // to shutdown any subsequent attempts to load it.
                            markNotFound(AudioCacheService.this, fileName);

                            // Without this, getCache would still return the merged map under the
                            // alternate name.
                            if (cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }

                            mergedAndDeleted = true;
                        }
                    }

                    if (mergedAndDeleted) {
                        // Stamping the time makes saveIfChanged persist the merged entries under
                        // the current file.
                        lastModified = System.currentTimeMillis();

                        // Only broadcast loaded for a merge request
                        broadcastLoaded(fileName);
                    }
                    // A merge result never continues into the normal-load branch below, whether or
                    // not anything was merged.
                    return;
                }

                // A load for a file that has since been switched away from is ignored. If the
                // registry now holds a different map under this name, the in-memory entries are
                // merged into it and it becomes current. If it holds the same map, only the
                // callbacks are reattached.
                if (fileName.equals(currentFileName)) {
                    selectCache(fileName, true);

                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    lastModified = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared last, so loadFile can request this file again.
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
                // Only the load that is still outstanding is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(
                        SERVICE_EXTRA_MERGE_AND_DELETE, false);

                // A missing alternate file is flagged, so requestMerge stops asking the loader for
                // it. No broadcast is sent.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // Only report FILE_NOT_FOUND for the file currently being loaded.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(SERVICE_EXTRA_MERGE_AND_DELETE, false);
                // Merge errors are silent and leave no not-found flag, so a later requestMerge
                // tries again.
                if (merge) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * The name must be non-null. Empty names, files flagged as not found and the current file are
     * skipped. Otherwise the loader is asked to load the alternate file in merge mode, and the
     * loader receiver's merge branch completes the work.
     */
    public final void requestMerge(String alternateCache) {
        if (!(alternateCache.length() > 0)) return;
        if (isNotFound(this, alternateCache))
            return;

        if (alternateCache.equals(currentFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(SERVICE_EXTRA_FILENAME, alternateCache);
        intent.putExtra(SERVICE_EXTRA_MERGE_AND_DELETE, true);

        // Uses plain startService, unlike saves and updater calls.
        startService(intent);
    }

    /**
     * Registers the current map under its file name and then asks for a save. switchTo calls this
     * before currentCache moves to another map.
     */
    private void saveCurrentCache() {
        putCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Always saves currentCache, under whichever file name is given.
     */
    private void saveFile(String fileName) {
        requestSave(fileName, currentCache);
    }

    /**
     * Skips an empty name or a file already being loaded. loadingFileName is set so that the
     * receiver can match the result. A matching queued load is cleared because this request
     * replaces it.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || fileName.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(SERVICE_EXTRA_FILENAME, fileName);

        loadingFileName = fileName;

        startService(intent);

        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Sent when a load or save of the named file was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(SERVICE_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SERVICE_EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without details: the FILE extra is an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(SERVICE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SERVICE_EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE. The key is empty when the failure is not
     * tied to an entry.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(SERVICE_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SERVICE_EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(SERVICE_EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Package-visible. Sent when FileDownloader reports that a download has started.
     */
    void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(SERVICE_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SERVICE_EXTRA_FROM_URI, key);
        intent.putExtra(SERVICE_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download, whether it came from FileDownloader or AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(SERVICE_BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SERVICE_EXTRA_FROM_URI, key);
        broadcast.putExtra(SERVICE_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after the file of an entry has been removed.
     */
    final void broadcastDeleted(String key, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(SERVICE_BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SERVICE_EXTRA_FROM_URI, key);
        broadcast.putExtra(SERVICE_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * state must be non-null, because its name() goes in the STATUS extra.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction(SERVICE_BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SERVICE_EXTRA_STATUS, state.name());
        broadcast.putExtra(SERVICE_EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a normal load or a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(SERVICE_BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SERVICE_EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The name must be non-null, and empty names are ignored. Selecting the current file does
     * nothing. With no file selected yet, the new map absorbs the entries gathered so far through
     * a merge. Otherwise the current map is saved under its old name and the new one is selected
     * without a merge.
     */
    public final void switchTo(String fileName) {
        if (!(fileName.length() > 0)) return;

        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(fileName, true);
                return;
            }

            // The save runs before selectCache replaces currentCache, so the old map is written
            // under the old file name.
            saveCurrentCache();

        }
        // Also reached when currentCache is null, so a map is always selected.
        selectCache(fileName, false);
    }

    /**
     * Plain download: no overwrite, no autoplay and no callback.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false,
                 false, null);
    }

    /**
     * Returns true when the download is already pending, the file is already cached and present,
     * or a new download was started. Returns false when there is no map, the URI is empty, or
     * NetworkPrefs forbids downloading.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayCallback) {
        // Checked first. isPending accepts null, so repeated requests return before any
        // validation.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!overwrite) {

            // An available entry whose file still exists is reported as READY and
            // ALREADY_IN_CACHE. If the file is gone, the code goes on to download it again.
            if (currentCache.isAvailable(fromUri)) {

                String filePath = currentCache.getFilePath(fromUri);
                File target = new File(filePath);

                if (target.exists()) {
                    // Broadcast the file is already downloaded
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);

                    return true;
                }
                // Else this cached file has since disappeared.
            }

        }

        // Checked before any entry state changes, so a refused download leaves the entry as it
        // was.
        if (!NetworkPrefs.canDownload())
            return false;

        // Update AudioCacheMap entry to "queued"
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Choose the destination path for the download.

        new File(currentCache.getCachePath()).mkdirs();

        // The path is created and stored in the entry first. TO_PATH below then reads it back from
        // the map.
        String destFilePath = currentCache.createFilePath(fromUri);
        currentCache.setFilePath(fromUri, destFilePath);

        Intent serviceIntent = new Intent(this, FileDownloader.class);

        serviceIntent.putExtra(SERVICE_EXTRA_FROM_URI, fromUri);
        serviceIntent.putExtra(SERVICE_EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
        // Only audio types are requested, and the list below tells FileDownloader to reject
        // text/html.
        serviceIntent.putExtra(SERVICE_EXTRA_ACCEPT_HEADER, "audio/*");

        serviceIntent.putExtra(SERVICE_EXTRA_AUTOPLAY, autoplay);

        // Tags the download with the file that is current now, which is the basis of the isCurrent
        // checks when results arrive.
        serviceIntent.putExtra(SERVICE_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

        serviceIntent.putExtra(SERVICE_EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayCallback != null) {
            serviceIntent.putExtra(SERVICE_EXTRA_AUTOPLAY_INTENT, autoplayCallback);
        }

        // FileDownloader always receives false here. The overwrite argument only decides whether
        // the already-in-cache check above runs.
        serviceIntent.putExtra(SERVICE_EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra(SERVICE_EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableMimeTypes);

        // Entering the foreground and counting the hold happen before the downloader starts, so a
        // quick result always finds a count to release.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(serviceIntent);

        // Marked after startService, so the receivers treat the result as this instance's
        // download.
        markPending(fromUri);

        return true;
    }

    /**
     * A cancel request is sent only for entries that are QUEUED or DOWNLOADING. The entry changes
     * when FileDownloader's CANCELLED broadcast arrives, and that handler also releases the hold.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                // Request cancelling the file download
                Intent cancelIntent = new Intent(SERVICE_ACTION_CANCEL_DOWNLOAD, null,
                        getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra(SERVICE_EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(SERVICE_EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(SERVICE_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, or the entry is not available.
     * Otherwise it returns true at once, while the file is removed in the background and the
     * result is reported by the callback.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (currentCache == null
                || fromUri == null
                || fromUri.length() <= 0) {
            return false;
        }

        if (!currentCache.isAvailable(fromUri)) {
            return false;
        }

        final String filePath = currentCache.getFilePath(fromUri);

        if (filePath != null && filePath.length() > 0) {
            File target = new File(filePath);

            if (target.exists()) {
                // The callback changes the map only after a successful delete. On failure the
                // entry is left complete and an error is broadcast.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            currentCache.setComplete(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                // Else this cached file has since disappeared.
                currentCache.setComplete(fromUri, false);
                // If the file has already vanished, the entry is reset without any broadcast.
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Falls back to CacheItem.empty() when no map is selected.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * This method and the accessors below delegate to currentCache. They return false or "" when
     * currentCache is null, and the setters then do nothing.
     */
    @Override
    public final boolean hasEntry(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasEntry(fromUri);
        }
        return false;
    }

    public final boolean isAvailable(String fromUri) {
        if (currentCache != null) {
            return currentCache.isAvailable(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final void updateItem(String fromUri, int trackIndex,
                                 CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.updateItem(fromUri, trackIndex, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setComplete(String fromUri, boolean complete) {
        if (currentCache != null) {
            currentCache.setComplete(fromUri, complete);
        }
    }

    @Override
    public final void updateProgress(String fromUri, int bytesDownloaded) {
        if (currentCache != null) {
            currentCache.updateProgress(fromUri, bytesDownloaded);
        }
    }

    @Override
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        }
        return "";
    }

    /**
     * Joins the cache directory of the current map with the given name, and falls back to the bare
     * name when there is no map.
     */
    public final String getCachePath(String fileName) {
        return new File(getCachePath(), fileName).getPath();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        // No cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before the receivers are registered below and before any broadcast
        // method runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // A static field, so every AudioCacheMap uses the "audio_cache" folder under the app's
        // files directory.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, notifications need a channel. Its id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, which
            // suits a progress notification.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the shared EMPTY map with a private map, so status callbacks are never attached
        // to the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize, deleteCallback);
        }
        currentCache.statusCallback = statusCallback;

        // All four receivers use CATEGORY_DEFAULT, which matches the category that senders add to
        // these broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    FILEDOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(FILEDOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(FILEDOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Clears the saving and loading markers, so an earlier value cannot block new
            // requests.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Saves the current map under currentFileName only when it has changed since the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            requestSave(currentFileName, currentCache);
        }
    }

    /**
     * True when a change was stamped after the request time of the last successful save.
     */
    private boolean hasChanged() {
        return (lastModified > lastSaved);
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no broadcast arrives while the service is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered, so this save's result is not seen by this
        // instance.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        // The callbacks are detached first, so the map, which stays registered in the static
        // registry, no longer refers to this service.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing extra is done when the app's task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The intent must be non-null and carry an action, because the code calls equals on the action
     * directly. Every path returns START_NOT_STICKY, so the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Determine which action to take based on the command
        // passed to the service.
        String action = intent.getAction();

        if (action.equals(SERVICE_ACTION_START)) {
            return START_NOT_STICKY;
        }
        else if (action.equals(SERVICE_ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
            // Without a FILENAME extra, the current file is saved. If neither is set, saveFile
            // receives an empty or null name and requestSave ignores it.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(SERVICE_EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            if (!onlyIfChanged || hasChanged())
                saveFile(fileName);
        }
        else if (action.equals(SERVICE_ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0) {
                // Same fallback as for a save. loadFile ignores an empty or null name.
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals(SERVICE_ACTION_SET_ITEM)) {
            // Nothing to do for this action.
        }
        else if (action.equals(SERVICE_ACTION_DELETE)) {
            // deleteDownload also checks the key, but the early return skips the call.
            String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);     // fromUri
            if (key == null || key.length() <= 0)
                return START_NOT_STICKY;

            deleteDownload(key);
        }
        else if (action.equals(SERVICE_ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(SERVICE_EXTRA_FROM_URI);  // fromUri
            boolean overwrite = intent.getBooleanExtra(SERVICE_EXTRA_OVERWRITE, false);

            boolean autoplay = intent.getBooleanExtra(SERVICE_EXTRA_AUTOPLAY, false);
            PendingIntent autoplayCallback = intent.getParcelableExtra(SERVICE_EXTRA_AUTOPLAY_INTENT);

            // The boolean result is not used. Outcomes reach clients only through broadcasts.
            download(key, overwrite,
                    autoplay, autoplayCallback);
        }

        // Any unrecognised action also ends here without doing anything.
        return START_NOT_STICKY;
    }

}
