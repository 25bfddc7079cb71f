/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static query methods can read it from
 * any ContextWrapper without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which the expand and save requests then use as their input. Cancel
 * requests are handled in onStartCommand, outside the worker queue; they set flags on the service,
 * loader and expander, and the worker checks those flags after each long step.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475508_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galviLin.Audio475508.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX +
        "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX +
        "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX +
        "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX +
        "action.CANCEL";
    private static final String EXTRA_PREFIX =
        "com.galviLin.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; it is used only when a load intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L *
        60L * 60L * 1000L;
    private static final String ACTION_BROADCAST = ACTION_PREFIX +
        "broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST +
        "ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        ACTION_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    /**
     * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named
     * "com.galviLin.Audio475508.PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read or
     * change them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and the static getters can reach
     * it; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it when they build their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    public Audio475508_PlaylistManager() {
        super("Audio475508_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
     * intent is accepted however old its file is.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, appContext,
            Audio475508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
     * status in each case except cancellation, which the caller detects afterwards. It assigns the
     * new loader to the field first so that a cancel arriving during load() can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        
        try {
            // The time is read before load() runs, so the file's age is measured at the start of
            // the request and does not grow with the load time.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
                
            if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                long ageMillis = now - playlistLoader.lastModified;
	                
                // A positive maxAgeMillis rejects saved playlists that are too old
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis >
                    maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is given the playlist before onHandleIntent stores it and sends
                    // the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);                
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);             
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status, so the result reflects the last setStatus call even from another
     * component. It returns UNKNOWN when nothing has been stored yet. The stored string must be a
     * PlaylistStatus constant name, because valueOf throws for any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(
            PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader that writes the file, and
     * success is reported as SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}    	
    	
    	setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so that onDestroy can see it; while the status is SAVING,
        // onDestroy leaves this loader alone.
        playlistLoader = new Playlist.PlaylistLoader(p);
        
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field first and then persists the status with a blocking commit, so a getStatus
     * call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }
    
    /**
     * The status extra comes from the field, so setStatus must be called before this method for
     * the broadcast to carry the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);                    
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            Editor edit = prefs.edit();
            
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            } 
        }    
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status ==
            PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status ==
            PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any onHandleIntent call, and every broadcast helper depends on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still running is marked CANCELLED unless the service is saving, so a
        // save that is already writing is not cut off when the service stops.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() ||
        	playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * A null intent is ignored, and unknown actions fall through without any effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {  
    	if (intent == null) {
    		return;
    	}
    	
   		final String action = intent.getAction();
    	
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is recorded before the filename is checked, so an empty or null filename
            // changes the status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
        	
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        	        DEFAULT_MAX_AGE_MILLISECS);
        	
        	if (filename == null || "".equals(filename)) {
        	    setStatus(PlaylistStatus.ERROR_LOADING);
        	    broadcastError(filename, null);
                return;
            }
        	
        	Playlist p = loadPlaylist(filename, maxAgeMillis);
        	
        	// This catches a cancel that arrived while loadPlaylist was running. In that case any
        	// playlist it returned is discarded and the result is reported as CANCELLED_LOADING
        	// rather than as loaded.
        	if (cancelled ||
        	    (playlistLoader != null && playlistLoader.isCancelled()) ||
        	    (playlistExpander != null && playlistExpander.isCancelled())) {
        	    setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    broadcastError(filename, null);
        	    return;
        	}
        	
            if (p != null) {
                
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so receivers can call getCurrentPlaylist
                // and get this playlist.
                currentPlaylist = p;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
        	
            // Expansion builds on the playlist from an earlier load, expand or setCurrentPlaylist
            // call; if there is none, the request fails with ERROR_EXPANDING.
            Playlist basePlaylist = currentPlaylist;
            String playlistId = null;
            Playlist p = null;
            
            if (basePlaylist != null) {
                playlistId = basePlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
        	// Resource IDs default to 0 when missing, so callers must supply all four, because
        	// getStringArray throws for an ID it cannot find.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
        	    0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
        	    0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = intent.getBooleanExtra(
        	    EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	// An empty filename turns off the save after expanding. A null filename still reaches
        	// savePlaylist, which reports ERROR_SAVING.
        	if ("".equals(filename)) {
        	    saveAfterExpanding = false;
        	}

            if (cancelled) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, basePlaylist.id);
	            return;
        	}
        	else {
        	    Resources res = getResources();
        	    
        	    if (res != null) {
        	        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
        	            basePlaylist.activityClassName);
        	        
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descrsResId);
                    String[] trackTypes = res.getStringArray(
                        trackTypesResId);
	
                    // The expanded playlist takes its folder, origin, shuffle mode and repeat mode
                    // from the base playlist, and only the tracks are new.
                    playlistExpander.path = basePlaylist.folder;
                    playlistExpander.origin = basePlaylist.origin;
                    playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                    playlistExpander.repeatMode = basePlaylist.repeatMode;
	        
                    p = playlistExpander.addTracks(files, titles, descriptions,
                        trackTypes).build();
        	    }
        	}
        	
            // A cancel during addTracks or build discards any built playlist and reports it under
            // the base playlist's id.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
            }
            
            // On success the status becomes EXPANDED, AudioService is notified, currentPlaylist is
            // replaced and the broadcast is sent. An optional save then moves the status on to
            // SAVED or ERROR_SAVING.
            if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcast);
                    
	                if (saveAfterExpanding) {
	                    savePlaylist(p, filename);
	                }
                
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again itself; the status is set here first so that
            // observers see SAVING before the null and filename checks run.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent, because IntentService queues
        // intents and a queued cancel would only run after the long request it is meant to stop.
        // The intent is still passed to super, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop, after which onDestroy also cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
