/*
 * Runs playlist load, expand and save requests in the background and reports each outcome through
 * local broadcasts. Callers build intents whose action strings start with the prefix from
 * getPrefix. onHandleIntent handles them one at a time on the worker thread, while CANCEL is
 * caught earlier in onStartCommand on the main thread. Each step records its progress with
 * setStatus, which updates the volatile field and the persisted STATUS key, so the static query
 * methods can read status without a service instance. The static currentPlaylist is replaced when
 * a load or expansion succeeds, and it is the input for EXPAND and SAVE.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Handles Audio505714 "actions" for loading, saving and expanding playlists.
 * Note that this is an Android <code>Service</code>, not an <code>Activity</code>.
 * <code>Activities</code> make requests by sending intents to the Playlist Manager.
 * When these intents are received, the action requested is performed in the
 * background, and on completion the Playlist Manager sends a local broadcast
 * with the result.
 */
public class Audio505714_PlaylistManager extends IntentService {
    /*
     * The current status, also persisted to the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
     * Used for sending local broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;
    /*
     * Set to true if a cancellation request is received.
     */
    private volatile boolean cancelled;
    /*
     * The playlist loader (if any) which is currently being used
     */
    volatile private Playlist.PlaylistLoader loader;
    /*
     * The playlist expander (if any) which is currently being used
     */
    volatile private Playlist.PlaylistExpander expander;
    /*
     * The current playlist
     */
    private static Playlist currentPlaylist;

    // Constructor - passes the name of this service to the base class.
    public Audio505714_PlaylistManager() {
        super("Audio505714_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so activities can query it
     * without a reference to the service. It yields UNKNOWN when the preferences or the STATUS key
     * are absent. The stored string must be a PlaylistStatus constant name, which holds because
     * writeStatus stores status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences preferences =
                wrapper.getSharedPreferences(
                    "com.galviLin.Audio505714.PlaylistManager", Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                       preferences.getString(
                         "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The playlist is static, so it is shared across service instances and stays set after the
     * service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the list that a later EXPAND or SAVE intent will work from; a successful load or
     * expansion overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reflects whatever
     * setStatus last wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);

        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /*
     * Creates an <code>Intent</code> to be sent to the service, in order to load a
     * playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads; an intent sent without this extra gets the one-day default instead.
        Intent intent = new Intent(
                "com.galviLin.Audio505714.PlaylistManager.action.LOAD",
                null, context, Audio505714_PlaylistManager.class);
        intent.putExtra(
                "com.galviLin.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /*
     * Gets the prefix used for the actions and broadcasts of this service.
     */
    public static String getPrefix() {
        // Action and broadcast names all begin with this string, e.g. LOAD is this prefix plus
        // action.LOAD; extras use a different prefix that lacks the Audio505714 part.
        return "com.galviLin.Audio505714.PlaylistManager.";
    }

    /*
     * Writes the current status to a shared preference key.
     */
    private void writeStatus(String prefsName, PlaylistStatus status) {
        // prefsName is the key inside the same preferences file that getStatus reads, and commit
        // writes before returning, so the worker thread has stored the value when setStatus
        // returns.
        android.content.SharedPreferences preferences =
            getSharedPreferences("com.galviLin.Audio505714.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(prefsName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every state change goes through here so the field used in broadcast extras and the persisted
     * value read by the static queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /*
     * When the service is created, get a reference to the
     * LocalBroadcastManager instance, which is used to send
     * broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /*
     * Cancels processing on being destroyed.
     */
    @Override
    public void onDestroy() {
        // When status is SAVING the loader is left alone, so destruction marks only a load as
        // cancelled; the expander is cancelled through its own method.
        if ((status !=  PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * Cancellation of long tasks is requested by intents with an action of
     * "CANCEL", which are handled here before being queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService queues intents and handles them one at a time, so a queued CANCEL
            // would only run after the task it should stop; setting the flags here on the main
            // thread lets the running task see them through the volatile fields.
            if ("com.galviLin.Audio505714.PlaylistManager.action.CANCEL".equals(action)) {
                // This flag is checked after loading returns and before expansion starts.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Implementation of <code>IntentService</code> template method for processing intents.
     * This gets run in its own thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.galviLin.Audio505714.PlaylistManager.action.LOAD".equals(action)) {
                // Status is set before validation so that a missing filename reports ERROR_LOADING
                // rather than the previous state.
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                String filename = intent.getStringExtra(
                                   "com.galviLin.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms when the extra is absent; createLoadIntent always
                // sends 0, which disables the check.
                long maxAgeInMillis = intent.getLongExtra(
                           "com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            24 * 60 * 60 * 1000);   //default to 1 day
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation takes priority over a result, so a list returned after a CANCEL is
                // dropped and CANCELLED_LOADING is reported instead.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // broadcastLoaded also makes the result the current playlist before receivers are
                // notified.
                if (result != null) {
                    broadcastLoaded(filename, result);
                }
                else {  // not loaded successfully
                    // A null result covers stale, missing and failed files; the STATUS extra
                    // carries the status that loadPlaylist recorded, such as STALE or NOT_FOUND,
                    // so receivers can tell which.
                    Intent status = new Intent();

                    status.setAction(
                        "com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    status.putExtra(
                                "com.galviLin.PlaylistManager.extra.STATUS", this.status.name());
                    status.putExtra(
                        "com.galviLin.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(status);
                }
            }
            else if ("com.galviLin.Audio505714.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static current playlist, so a load or setCurrentPlaylist
                // must come first; with none set, ERROR_EXPANDING is broadcast without a filename
                // or id.
                Playlist baseList = currentPlaylist;
                Playlist newList = null;
                if (baseList != null) {
                    String playlistId = baseList.id;
                    int filesResourceId = 0;
                    int titlesResourceId = 0;
                    int descsResourceId = 0;
                    int typesResourceId = 0;
                    String saveFilename;
                    boolean saveAfter = false;
                    String[] files, titles, descriptions, types;
                    Resources resources;

                    // Each id defaults to 0 and goes to getStringArray, so the intent must supply
                    // all four string array resources.
                    filesResourceId = intent.getIntExtra(
                                      "com.galviLin.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResourceId = intent.getIntExtra(
                                      "com.galviLin.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResourceId = intent.getIntExtra(
                                      "com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResourceId = intent.getIntExtra(
                                      "com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra(
                             "com.galviLin.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when the filename is not empty, so an empty name
                    // turns off saving after expansion.
                    if (!("".equals(saveFilename))) {
                        saveAfter = intent.getBooleanExtra(
                                "com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                        return;
                    }
                    else {
                        resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before its slow work starts so
                            // that CANCEL or onDestroy can reach it. It copies the base list's id,
                            // folder, origin and modes, then appends the four parallel arrays as
                            // new tracks.
                            expander = new Playlist.PlaylistExpander(
                                baseList.id, baseList.activityClassName);
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descsResourceId);
                            types = resources.getStringArray(typesResourceId);
                            expander.path = baseList.folder;
                            expander.origin = baseList.origin;
                            expander.shuffleMode = baseList.shuffleMode;
                            expander.repeatMode = baseList.repeatMode;
                            newList = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // A cancel that arrives during addTracks or build is caught here even if a
                    // list was produced, and that list is discarded.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newList != null) {
                        // Status and AudioService are updated before the broadcast, and saving
                        // runs only afterwards, so receivers see EXPANDED first; the status then
                        // moves to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newList);
                        broadcastExpanded(newList);
                        if (saveAfter) {
                            savePlaylist(newList, saveFilename);
                        }
                    }
                    else {  // did not expand successfully
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.galviLin.Audio505714.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whichever list is current when the intent reaches the front of the
                // queue, so an earlier queued LOAD or EXPAND that succeeds changes what is
                // written.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                             "com.galviLin.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.galviLin.Audio505714.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the failure status first. The filename
     * and playlist id are attached only when known: LOAD errors carry the filename and expansion
     * errors the id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent notice = new Intent();
        notice.setAction("com.galviLin.Audio505714.PlaylistManager.broadcast.ERROR");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(
                    "com.galviLin.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            notice.putExtra(
                "com.galviLin.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            notice.putExtra(
                "com.galviLin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(notice);
    }

    private void broadcastLoaded(String fileName, Playlist newList) {
        if (newList != null) {
            Intent notice = new Intent();
            notice.setAction("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            notice.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending so that a receiver calling
            // getCurrentPlaylist gets the list named in PLAYLIST_ID.
            currentPlaylist = newList;
            notice.putExtra(
                    "com.galviLin.PlaylistManager.extra.FILENAME", fileName);
            notice.putExtra(
                "com.galviLin.PlaylistManager.extra.PLAYLIST_ID", newList.id);
            broadcastManager.sendBroadcast(notice);
        }
    }

    private void broadcastExpanded(Playlist newList) {
        if (newList != null) {
            Intent notice = new Intent();
            notice.setAction("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            notice.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded list becomes current before receivers hear of it.
            currentPlaylist = newList;
            notice.putExtra(
                "com.galviLin.PlaylistManager.extra.PLAYLIST_ID", newList.id);
            broadcastManager.sendBroadcast(notice);
       }
    }

    /**
     * This is sent only after save returns without an IOException and status is SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent notice = new Intent();
        notice.setAction("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_SAVED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notice);
    }

    /*
     * Loads a playlist from the given file. Returns null if it is older
     * than the given maximum age, missing or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;

        // The loader is kept in the field while it runs so that CANCEL and onDestroy can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        try {
            // Age is measured from the time before loading, so load time does not count. With the
            // one-day limit of 86,400,000 ms, a file modified 90,000,000 ms earlier gives age
            // 90,000,000 and is reported STALE. A lastModified in the future makes age negative
            // and is also treated as stale.
            long before = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = before - loader.lastModified;
                if ((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // AudioService is told about the list only once it passes the age check.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            else if (loader.hasFailed()) {
                // A loader that was cancelled but did not fail leaves the status as LOADING and
                // returns null; onHandleIntent then reports the cancellation.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // maps to NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /*
     * Saves the playlist to the specified fileName.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING with an error broadcast; only the early return on success skips that.
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the saving loader, which is why onDestroy checks for
            // SAVING before marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
