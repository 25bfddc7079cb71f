/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action. Each step records a status both in memory and in a
 * private SharedPreferences file, so other components can read it through the static getStatus and
 * is... helpers, and results go out as local broadcasts. Load and expand replace the static
 * currentPlaylist, and expand and save read it, so one of them needs a prior successful load or a
 * setCurrentPlaylist call. Cancel intents are acted on in onStartCommand, which sets volatile
 * fields that the worker checks.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476383_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL takes effect in onStartCommand; the other three actions are handled in
     * onHandleIntent.
     */
    static final String ACTION_CANCEL = "com.galviLin.Audio476383.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.galviLin.Audio476383.PlaylistManager.action.EXPAND";

    static final String ACTION_LOAD = "com.galviLin.Audio476383.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.galviLin.Audio476383.PlaylistManager.action.SAVE";

    /**
     * Sent whenever a load, expand or save fails or is cancelled, with EXTRA_STATUS holding the
     * status name so receivers can tell the cause apart.
     */
    static final String BROADCAST_ERROR = "com.galviLin.Audio476383.PlaylistManager.broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.galviLin.Audio476383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED = "com.galviLin.Audio476383.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galviLin.Audio476383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = "com.galviLin.Audio476383.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILENAME = "com.galviLin.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.galviLin.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Absent from the intent means a one-day limit in onHandleIntent; zero or a negative value
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.galviLin.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.galviLin.PlaylistManager.extra.STATUS";

    static final String EXTRA_TITLES_RES_ID = "com.galviLin.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static so that it outlives each service instance; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; once set, it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whatever task the worker is
     * running.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the last status passed to setStatus, used to fill EXTRA_STATUS without
     * reading the preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio476383_PlaylistManager()
    {
        // The name given to the IntentService for its worker thread.
        super("Audio476383_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476383_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of zero skips the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load. A cancelled load sets no status
     * here, which leaves LOADING for the caller to overwrite.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the read, so the age is measured from the start of the
            // load. Example: a maxAge of 86400000 and a file modified 172800000 ms earlier give
            // STALE and null.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                long age = currentTimeMillis - playlistLoader.lastModified;
                // a positive maximum age rejects files that are too old or dated in the future
                if(maxAge > 0L && (age < 0L || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent makes it current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if(playlistLoader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch(FileNotFoundException notFoundException)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        // Same file name that putStatus writes to, so any component can read the status without
        // binding to the service.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.galviLin.Audio476383.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences == null || !sharedpreferences.contains("STATUS")) {
            return fallback;

        }else {
            // The stored string is always written from name() in putStatus, so valueOf maps it
            // back to the same constant.
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    }

    public static String getPrefix ()
    {
        // Matches the start of the preferences file name and the action and broadcast strings.
        return "com.galviLin.Audio476383.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty name never reaches the loader; it is reported as
        // ERROR_SAVING with the given name.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one built from the playlist is why onDestroy leaves it
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        } else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Every status change is persisted as well, so the static helpers see it even from other
        // components.
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.galviLin.Audio476383.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor sharededitor = sharedpreferences.edit();

            if(sharededitor != null)
            {
                sharededitor.putString(key, value.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                sharededitor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus current = getStatus(contextwrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus current = getStatus(contextwrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled; only loads still pending or running are
        // stopped when the service ends.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Guards against a null intent, which the platform may pass to an IntentService.
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the sender did not set the extra;
                // createLoadIntent always sets zero.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loaded;
                if(fileName != null && !"".equals(fileName))
                {
                    loaded = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }


                // Any cancellation seen after the load wins over its result and overwrites a
                // status such as FRESH with CANCELLED_LOADING. A cancelled expander left from an
                // earlier expand also leads here.
                if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {

                    // The status sent here tells why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    if (loaded == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcast);
                        return;
                    }

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loaded;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

            }
            if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so the rest of the expand works on one playlist even if the static
                // field changes.
                Playlist basePlaylist = currentPlaylist;
                if(basePlaylist != null)
                {
                    String playlistId = basePlaylist.id;
                    // All four ids must name string arrays; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    Playlist playlist;
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    if(!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    } else
                    {
                        saveAfterExpanding = false;
                    }
                    // A cancel that arrived before the expand began stops it before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else
                    {
                        Resources resources = getResources();
                        if (resources == null)
                        {
                            playlist = null;
                        } else
                        {
                            // The expander copies the folder, origin, shuffle mode and repeat mode
                            // from the base playlist, then adds the tracks from the four arrays.
                            expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.activityClassName);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.path = basePlaylist.folder;
                            expandTask.origin = basePlaylist.origin;
                            expandTask.shuffleMode = basePlaylist.shuffleMode;
                            expandTask.repeatMode = basePlaylist.repeatMode;
                            playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during the build wins over a playlist that has already been built.
                    if(expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(playlist != null)
                    {
                        // Order matters: the status, AudioService and currentPlaylist are updated
                        // before the broadcast, and the optional save comes last, sending its own
                        // saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    // basePlaylist == null

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            }
            if(ACTION_SAVE.equals(action))
            {
                // With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancel intents still reach the worker queue, but by then there is nothing left to
            // do.
            if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if(expandTask != null)
            {
                expandTask.cancel();
            }
            // stopSelf asks the service to end, and onDestroy then cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        // The super call still queues the intent, including cancel intents, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
