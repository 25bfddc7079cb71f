/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports outcomes through LocalBroadcastManager. The current playlist sits in a static field:
 * a successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come first. Every step goes through setStatus, which keeps the status in
 * a field and in private shared preferences for getStatus and the is... helpers. Cancel requests
 * are caught in onStartCommand on the main thread, so they can flag the running loader or expander
 * while onHandleIntent is busy.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476679_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * onHandleIntent checks it before expanding and after loading.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is the same object that getCurrentPlaylist
	 * hands to callers.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Last status passed to setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can mark the work in
	 * progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/*
	 * Action values exchanged with clients
	 */

	public static String getPrefix() {
		return "com.galviLin.Audio476679.PlaylistManager.";
	}
	
	/**
	 * Actions are built from getPrefix, while the extra keys below use a fixed string of their
	 * own, so the two sets do not share a prefix.
	 */
	final static String ACTION_LOAD = getPrefix() + "action.LOAD";
	final static String ACTION_SAVE = getPrefix() + "action.SAVE";
	final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	/*
	 * Extra values in Intents exchanged with clients
	 */
	
	final static String EXTRA_FILENAME = "com.galviLin.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.galviLin.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = "com.galviLin.PlaylistManager.extra.STATUS";
    final static String EXTRA_FILES_RES_ID = "com.galviLin.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.galviLin.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Preference keys
	 */
	
	private static final String STATUS = "STATUS";

	/*
	 * Create an Intent to load a playlist from the specified file name
	 */

    static Intent createLoadIntent(Context context, String playlistFileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only
		// when the limit is above zero; without this extra onHandleIntent would default to one
		// day.
		Intent intent = new Intent(Audio476679_PlaylistManager.ACTION_LOAD, null, context, Audio476679_PlaylistManager.class);
		intent.putExtra(Audio476679_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(Audio476679_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Get a playlist status from the preferences
	 */
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file that saveStatus writes. A missing key yields UNKNOWN; a stored
		// string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
		android.content.SharedPreferences sp = context.getSharedPreferences("com.galviLin.Audio476679.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS))
				status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/*
	 * Save a playlist in the shared variable
	 */
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/*
	 * Get the playlist in the shared variable
	 */
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/*
	 * Create the service
	 */

	public Audio476679_PlaylistManager() {
		super("Audio476679_PlaylistManager");
	}

	/*
	 * Destroy the service
	 */
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader holds the playlist being written and is left
		// alone; otherwise a pending or running loader is marked CANCELLED through its state
		// field, and the expander through cancel().
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {

			if ((loader.isPending()) || (loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is delivered, and every broadcast in
		// this class goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Handle a cancel request as soon as it arrives
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start arrives, before the intent is queued, so a cancel
		// takes effect while an earlier request is still running. The cancel intent is still
		// passed to super and later reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Loading a playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio476679_PlaylistManager.EXTRA_FILENAME);
				// Falls back to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(Audio476679_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loadedPlaylist = null;
				// A null or empty name goes to the ERROR_LOADING branch below without creating a
				// loader.
				if ((filename != null) && !"".equals(filename)) {
					// Attempt the load
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three flags counts, including an expander left in the field by an
					// earlier expand request in this service instance; the error broadcast then
					// carries CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Here status holds the reason set by loadPlaylist, such as NOT_FOUND,
						// STALE or ERROR_LOADING, and the broadcast passes it on with the file
						// name.
						if (loadedPlaylist == null) {
							// The playlist could not be loaded
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else {
							// Broadcast a message that the playlist has been loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new one;
                            // FRESH was already set in loadPlaylist.
                            sharedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
				else {
					// The playlist file name was invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expanding a playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so later changes to the shared field do not affect this request; its
				// id goes with each error broadcast below.
				Playlist protoPlaylist = sharedPlaylist;
				if (protoPlaylist != null) {
					String protoPlaylistId = protoPlaylist.id;
					Playlist expandedPlaylist = null;
	                // Each id must name a string-array resource; a missing extra gives 0, and
	                // getStringArray then throws Resources.NotFoundException. The four arrays are
	                // handed to addTracks together.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
	                // Only an empty string turns saving off here; a null name with the flag set
	                // still reaches savePlaylist, which answers with ERROR_SAVING and an error
	                // broadcast.
	                boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                // Checked before any resources are read; return skips the status and broadcast
	                // handling below.
	                if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, protoPlaylist.id);
						return;
					}
	                else {
		                Resources resources = getResources();
		                if (resources != null) {
			                // Stored in the field before the arrays are read and tracks added, so
			                // a cancel arriving through onStartCommand during the build can reach
			                // it. It takes folder, origin, shuffle and repeat mode from the
			                // prototype.
			                expander =  new Playlist.PlaylistExpander(protoPlaylist.id, protoPlaylist.activityClassName);
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.path = protoPlaylist.folder;
                            expander.origin = protoPlaylist.origin;
                            expander.shuffleMode = protoPlaylist.shuffleMode;
                            expander.repeatMode = protoPlaylist.repeatMode;
                            expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		                }
	                }
		            // A cancel wins over a built playlist: even if build returned one, it is
		            // dropped and CANCELLED_EXPANDING is reported.
		            if ((expander != null) && (expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, protoPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// Expanded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared playlist is replaced and before
						// receivers hear of it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast a message that the playlist has been expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
						// Saving runs after the broadcast and moves the status on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);
						}
					}
					else {
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, protoPlaylistId);
					}
				}
				else {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No prototype playlist exists, so neither id nor file name goes with the
					// error.
					broadcastError(null, null);
				}
			}
			// Saving a playlist
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the shared field holds now; savePlaylist sets SAVING again and
				// reports a null playlist or name as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * Broadcast an error message. Include the status, the playlist id (if not null) and
	 * the playlist file name (if not null).
	 */
	
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS reads the field at send time, so each caller sets the status first. A null
		// file name or id is left out rather than sent.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/*
	 * Broadcast a message that the playlist has been saved. Include the playlist
	 * file name.
	 */
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/*
	 * Get the given playlist status from the preferences
	 */
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the field, so any component with a ContextWrapper
		// can call it whether or not the service is running.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Get the given playlist status from the preferences
	 */
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// True for SAVING or EXPANDING; LOADING gives false here.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Get the given playlist status from the preferences
	 */
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Attempt to load a playlist from the given file name. Return the playlist object, or null if an error.
	 */
	
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		// A new loader replaces the field on every call, so a cancel targets the current load.
		loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load so the time the load itself takes is not counted in the age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            // A cancelled load returns null with the status still LOADING; onHandleIntent sees the
            // cancel and reports it.
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                // Nothing to parse; a cancelled load is reported by the caller
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else { 
                long lastStored = loader.lastModified;
                long age = now - lastStored;
                // Example: limit 86400000 and a file stored 90000000 ms ago give age 90000000,
                // above the limit, so STALE and null. A negative age, stamp ahead of the clock, is
                // also stale; a limit of 0 skips the test.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file is told apart as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return loadedPlaylist;
	}
	
	/*
	 * Attempt to save a playlist to the given file name. Broadcast an error message on an error.
	 */
	
	private void savePlaylist(Playlist newPlaylist, String saveFileName) {
		// An error broadcast with a null name omits the file name extra.
		if ((newPlaylist == null) || (saveFileName == null) || ("".equals(saveFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Create a loader
			loader = new Playlist.PlaylistLoader(newPlaylist);
				try {
					loader.save(this, saveFileName);
					// SAVED is set only once save returns without throwing, and the saved
					// broadcast follows.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFileName);
				}
				catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFileName, null);
				}
		}
	}
	
	/*
	 * Save a playlist status to the preferences
	 */
	
	private void saveStatus(String propertyName, PlaylistStatus propertyValue) {
		android.content.SharedPreferences sp = getSharedPreferences("com.galviLin.Audio476679.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null ) {
			android.content.SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(propertyName,  propertyValue.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once setStatus returns.
				spe.commit();
			}
		}
	}

	/*
	 * Save a playlist status to the preferences
	 */
	
	private void setStatus(PlaylistStatus theStatus) {
		// Field first, then preferences, so broadcasts sent afterwards and later getStatus calls
		// agree.
		status = theStatus;
		saveStatus(STATUS, status);
	}

}
