package com.galviLin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * AudioActivity for Audio
 */
@SuppressWarnings("deprecation")
public class Audio547475 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     * Static, so its value is shared by every instance of this activity in the process instead of
     * being reset for each new instance.
     */
    private static boolean firstRun = true;

    /*
     * Registered SetRingtoneReceiver instance through which the app receives notification that
     * the "Set Ringtone/Notification Sound" request was completed or failed.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both recognised actions are accepted without changing the UI; any other action fails
         * both tests and is ignored in the same way.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Calling equals on the constant rather than on action means a broadcast without an
            // action is handled without a NullPointerException.
            if ("com.galviLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Audio was set as ringtone, notification or alarm sound; nothing to do
            }

            else if ("com.galviLin.SetRingtoneService.ERROR".equals(action)) {
                // Unable to set audio as sound; nothing to do
            }
        }
    }

    /*
     * Receives AudioService broadcasts and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each branch updates only the shared control views and fields of the enclosing activity;
         * nothing is returned to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds this activity's playlist, so
            // playback of another activity's playlist never moves this screen's seek bar, buttons
            // or title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The state arrives as the name of a PlaybackState constant; valueOf requires that
            // exact name, and a missing or different string makes it throw.
            if ("com.galviLin.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String playbackStateString = intent.getStringExtra("com.galviLin.extra.STATE");
                intent.getIntExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        playbackStateString);

                switch (playbackState)
                {
                // A new track is starting, so the title comes from the service, the pause button
                // is shown, blinking stops and both position displays are reset to the start.
                case Preparing:
                    // About to start playing this item
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // This shows the pause button only because the guard at the top of onReceive
                    // already confirmed that the service holds this playlist.
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // Started playing or resumed playing
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // While paused the blink timer toggles the current-time label on and off; every
                // other state calls stopBlink, which makes the label visible again.
                case Paused:
                    // Paused playing
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // onStop sets seekBar to null, so it may have to be looked up again before it can
                // be reset.
                case Stopped:
                    // Playback stopped
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // Update now-playing text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Redraws every row so the list reflects the new playback state; recyclerView is
                // set in onCreate and is used here without a null check.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }

            else if ("com.galviLin.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar, whose maximum
                // updateControls sets from getDuration, and TimeFormat turns it into the label
                // text; without a seek bar the label is left as it is.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galviLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }

            else if ("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // "Now playing" text changed
                String trackTitle =
                        intent.getStringExtra("com.galviLin.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track string. A non-empty title while
                // the service is stopped is replaced by an empty string if a message other than
                // no-track is currently shown; otherwise the title is displayed unchanged.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Suppress the text if another message is already displayed
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }

            else if ("com.galviLin.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed; nothing to do
            }

            else if ("com.galviLin.broadcast.ERROR".equals(action)) {
                // Error occurred
                String errorMessage = intent.getStringExtra("com.galviLin.extra.ERROR_MESSAGE");
                // A null message leaves the current title untouched, so only errors that carry
                // text replace it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
         * expandPlaylist and savePlaylist; the loaded or expanded playlist is read from the
         * manager's static current-playlist slot, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only if it has no playlist or already plays this one
                boolean updateService = true;
                // Because && binds tighter than ||, the service is left alone when it is not bound
                // or when it holds a different, non-null playlist. This runs before the playlist
                // field is replaced, so it compares against the activity's old playlist: with the
                // service on playlist B and the activity on A, updateService becomes false and B
                // keeps playing.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are captured before the field is replaced, so the playlist read from
                // the file takes on the activity's current shuffle and repeat modes instead of
                // whatever it was saved with.
                Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio547475_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Restore playing and selected tracks
                    restoreServiceState(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Writes the playlist back through the manager so the file carries the modes
                    // that were just applied.
                    savePlaylist();
                    // updateService is true only when audioService was non-null, so the
                    // dereference here is covered by the earlier check.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Re-creates the paused indication, which would otherwise be missing after the
                    // playlist was swapped in while playback was paused.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist for this activity
                expandPlaylist();
            }

            else if ("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service is updated only if it has no playlist or already plays this one
                boolean updateService = true;
                // Same rule as for PLAYLIST_LOADED: only a bound service that has no playlist or
                // already holds this one receives the expanded playlist.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio547475_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded branch this does not call savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Restore playing and selected tracks
                    restoreServiceState(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded playlist was available, so the refresh progress
                // indicator is always collapsed once expansion ends.
                hideRefreshAction();
            }

            else if ("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }

            else if ("com.galviLin.Audio547475.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf, so it must match a PlaylistStatus
                // constant; only ERROR_EXPANDING changes the UI, by stopping the refresh
                // indicator.
                String playlistStatus =
                        intent.getStringExtra("com.galviLin.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus playlistManagerStatus =
                            PlaylistStatus.valueOf(playlistStatus);

                    switch (playlistManagerStatus)
                    {
                    case ERROR_EXPANDING:
                        // Error occurred while expanding playlist
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive has an empty body, so any broadcast delivered to it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entry states with the playlist and the current playback state
     * on a background thread, returning whether any entry changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute is called; doInBackground dereferences it without a null
         * check.
         */
        Audio547475 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever an entry is changed; the Boolean result decides whether the list is
            // redrawn.
            boolean uiUpdated = false;

            // Without both a playlist and the cache service there is nothing to reconcile, and the
            // task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two network preferences are read once per pass, so a change made during the
                // pass only takes effect on the next run.
                boolean offlineCacheEnabled = NetworkPrefs.isOfflineCacheEnabled();
                boolean autoDownloadEnabled = NetworkPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service holds this playlist is its current item treated as the
                    // selected one; otherwise the selection comes from AudioItem.empty().
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem =
                            isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numberOfTracks = activity.playlist.size();
                    for (int i = 0; i < numberOfTracks; ++i) {
                        // Checking cancellation for each track lets onStop's cancel(true) end the
                        // pass at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String sourceUri = nextItem.uri;
                            boolean nextItemIsSelected = nextItem.isSameAs(selectedItem);

                            // First check if it is time to change the cache state
                            if (activity.audioCacheService.hasEntry(sourceUri)) {
                                // Item is in cache
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(sourceUri);

                                // A complete entry stays locked only if the offline cache is
                                // enabled, its file name is non-empty and that file exists at
                                // getCachePath; for example, with the offline cache turned off
                                // every locked entry is unlocked and the list is marked for
                                // redraw.
                                if (cacheItem.complete) {
                                    // Locked cache entry: unlock it unless its file is in the default cache folder
                                    boolean fileIsInDefaultCacheFolder =
                                            offlineCacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileIsInDefaultCacheFolder) {
                                        // Unlock cache entry
                                        activity.audioCacheService.setComplete(sourceUri, false);
                                        uiUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item just downloaded
                                    boolean fileIsInDefaultCacheFolder =
                                            offlineCacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileIsInDefaultCacheFolder) {
                                        // Lock cache entry
                                        activity.audioCacheService.setComplete(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    uiUpdated = true;
                                }

                                // A queued download is resumed only when auto-download is enabled,
                                // the item is downloadable and it is not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued download: resume it
                                    if (nextItem.isDownloadable()) {
                                        if (!nextItem.trackType.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(nextItem.uri);
                                        }
                                    }
                                }
                                // If currently playing or streaming state is wrong, update
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the selected item of the current playlist may be playing
                                    if (!isCurrentPlaylist || !nextItemIsSelected) {
                                        activity.audioCacheService.setStatus(sourceUri,
                                                CacheItem.CacheState.STOPPED);
                                        uiUpdated = true;
                                    }
                                }
                            }

                            // Now check if the current states of items changed
                            if (isCurrentPlaylist) {
                                if (nextItemIsSelected) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // When the service is neither playing nor paused nothing
                                        // is written for the selected item and the loop moves on.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(sourceUri, cacheState);
                                    uiUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Just check cache state
                    int numberOfTracks = activity.playlist.size();
                    for (int i = 0; i < numberOfTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String sourceUri = nextItem.uri;

                            // First check if it is time to change the cache state
                            if (activity.audioCacheService.hasEntry(sourceUri)) {
                                // Item is in cache
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(sourceUri);

                                if (cacheItem.complete) {
                                    // Locked cache entry: unlock it unless its file is in the default cache folder
                                    boolean fileIsInDefaultCacheFolder =
                                            offlineCacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileIsInDefaultCacheFolder) {
                                        activity.audioCacheService.setComplete(sourceUri, false);
                                        uiUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item just downloaded
                                    boolean fileIsInDefaultCacheFolder =
                                            offlineCacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileIsInDefaultCacheFolder) {
                                        // Lock cache entry
                                        activity.audioCacheService.setComplete(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    uiUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed to a Boolean, which onPostExecute casts back.
            return (uiUpdated);
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Cancellation is checked again because the task may be cancelled after doInBackground
            // returned.
            Boolean uiUpdated = (Boolean) resultObject;
            if (!isCancelled() && uiUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils, and it is later passed to
     * ColorUtils.getAppName when building share text.
     */
    int colorTheme = -1;

    /**
     * Static, so one helper is shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /* Private Variables */
    private int themeColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when no view was found; comparisons with
     * the no-track string decide whether incoming titles may overwrite it, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the contents of the track-info dialog; showTrackInfo sets them,
     * onPrepareDialog shows each non-empty one with its heading and hides empty ones, and they
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and used in onCreate to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched for dialog 3; saved as a parcelable so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask infoTask;
    /**
     * Compared by hasNewBadHtml to decide whether a live stream's info is fetched again; volatile
     * because it is read across threads, and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * When true, the first track starts playing once both the service and the playlist are
     * available; onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayPending;
    // True if the activity configuration changed and is retaining non-configuration data
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when the menu does not
     * need it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to expand the refresh action view, kept until the options menu exists and
     * saved across recreation.
     */
    private boolean showRefreshAction;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist must be expanded
     * by the manager.
     */
    private boolean needRefreshAction;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track arrays need expansion by the playlist manager; then onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's current playlist; after the service connects it can be the very instance the
     * service holds, so changes to one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistSnapshot monitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; whichever of
     * onServiceConnected or refreshList first has both service and playlist plays it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * These two remember a pending set-as-sound request across permission dialogs: code 1, 2 or 3
     * for ringtone, notification or alarm, and the track index; -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the previous one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors once the theme or toolbar colours are known.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    // Context menus
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    // Toolbar actions
    private boolean showShareAction = true;
    /**
     * Created with the thread that constructs the activity, so posted runnables run on the main
     * thread where the dialogs and views live.
     */
    private final Handler handler = new Handler();
    /* AudioService interface */
    private AudioService audioService;
    /**
     * serviceBound means the connection callback has arrived, serviceBinding that bindService was
     * called; either one stops onStart and playTrackAt from binding again, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Besides storing the service, the connect callback refreshes the controls, hands over or
     * adopts a playlist, starts any pending autoplay and refreshes the mode indicators, in that
     * order.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the Service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // If the current track is paused, start blinking the track time indicator
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Set current track if just starting and bind succeeds
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);   // Disable autoplay
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over a pending autoplay of
                // track 0; both markers are cleared so the play request happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The effective modes can now fall back to the service's values, so the indicators are
            // drawn again after binding.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /* AudioCacheService interface */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connection the cache service is stored, marked bound and given two calls in this order:
     * switchTo with one cache file name, then requestMerge with this activity's file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the Service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestMerge("Audio547475_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The snapshot held in monitor is dropped together with the connection.
            monitor = null;
        }
    };
    /* Broadcast events */
    private LocalBroadcastManager broadcastManager;
    /**
     * These receivers are non-null only between registration in onStart and removal in onStop, so
     * the null checks there prevent double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds share text for one item. With a title, artist, album and year are appended in
     * brackets, for example title Song, artist A and year 1999 with no album give Song (A, 1999),
     * and a shareable URI follows after a space. Without a title the URI alone is used, and with
     * neither the result is an empty string rather than a formatted listening_to message.
     */
    private String describeItem(AudioItem audioItem) {
        String itemText = "";

        if (audioItem != null) {
            if (audioItem.title != null &&
                    audioItem.title.length() > 0) {
                itemText = audioItem.title;
                String artistTag = audioItem.artist;
                String albumTag = audioItem.album;
                String yearTag = audioItem.year;
                boolean hasArtist = artistTag != null && artistTag.length() > 0;
                boolean hasAlbum = albumTag != null && albumTag.length() > 0;
                boolean hasYear = yearTag != null && yearTag.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";

                    if (hasArtist) {
                        itemText += artistTag;
                        if (hasAlbum) {
                            itemText += ", " + albumTag;
                        }
                        if (hasYear) {
                            itemText += ", " + yearTag;
                        }
                    } else if (hasAlbum) {
                        itemText += albumTag;
                        if (hasYear) {
                            itemText += ", " + yearTag;
                        }
                    } else if (hasYear) {
                        itemText += yearTag;
                    }

                    itemText += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null &&
                        audioItem.uri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }

        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Ensures that permission to write to the file system is available and, if it is,
     * sets the track as the requested sound.
     * @param requestCode one of the ringtone/notification/alarm request codes:
     *                    <ul>
     *                    <li>1 = set as ringtone</li>
     *                    <li>2 = set as notification sound</li>
     *                    <li>3 = set as alarm sound</li>
     *                    </ul>
     * @param trackIndex index of the track to be set as sound.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // The request is stored first so the dialog callbacks and onRequestPermissionsResult know
        // which track and sound type to use.
        permissionRequestCode = requestCode;
        permissionRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show a rationale first. The permission request will be made if the
                // user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK sends the stored request code with the permission request, so
                                // onRequestPermissionsResult can map it back to a sound type; any
                                // other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio547475.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button counts as declining and drops
                            // the pending request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Decline granting permission to write to the file system by the app
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                // Request the permission without showing a rationale
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // With storage permission already granted the sound is set at once: code 1 uses
            // TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM, and any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is waiting on a permission answer any more, so the pending request is
            // cleared.
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the user to allow the app to modify system settings, opening the system
     * settings screen if the user agrees.
     * @param requestCode one of the ringtone/notification/alarm request codes.
     * @param trackIndex index of the track to be set as sound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then after the user confirms opens the system screen for changing
        // system settings; the answer arrives in onActivityResult with request code 50, which
        // continues with ensureStoragePermission.
        permissionRequestCode = requestCode;
        permissionRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI names com.galviLin, so the settings screen opens
                                // for that package.
                                settingsIntent.setData(Uri.parse("package:com.galviLin"));
                                // The request code 50 must match the check in onActivityResult for
                                // the request to resume.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Asks the manager service to load the saved playlist file; the age limit is passed through
     * unchanged, and the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.galviLin.Audio547475.PlaylistManager.action.LOAD", null, this,
                Audio547475_PlaylistManager.class);
        loadIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio547475_playlist.json");
        loadIntent.putExtra("com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Clears the finished task and pending item, then posts the dialog work through handler so it
     * runs on the main thread; the progress dialog 3 is removed before the info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // With a non-empty result the song title is added after two line separators,
                    // for example Radio X, separator, separator, Tune, and a listener block lists
                    // status, current and unique listeners, peak and maximum listeners and
                    // bitrate; a non-zero status counts as online.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;
                        shoutcastText = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog call creates the dialog through onCreateDialog; every
                    // call then fills it through onPrepareDialog from the fields set above.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any value other than SHUFFLE, restores the plain shuffle icon tinted with
     * iconColor; SHUFFLE tints the current icon with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    filterColor = accentColor;
                    break;
            }
            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is updated and reshuffled first. The service's playlist gets the
     * same mode but is only shuffled when isIdentical says it differs from the activity's
     * playlist, so a playlist that matches the one just shuffled is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = playlist != null
                        ? servicePlaylist.isIdentical(playlist)
                        : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Saved under PLAYLIST_MODE, which getSavedShuffleMode reads back and which then takes
        // precedence over any playlist value; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the toolbar indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both finally tinted with
     * accentColor; OFF and any other value show the repeat icon tinted with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int filterColor;
            switch(repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the activity's playlist, the indicator and the REPEAT_MODE preference are all
     * updated, so the effective repeat mode matches everywhere.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Shows an AlertDialog to confirm an action.
     *
     * @param message the message to display.
     * @param clickListener the callback interface for responding to any button press.
     * @param cancelListener the callback interface for responding to a cancel event.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument;
        // dismissing with back or an outside touch calls only the cancel listener.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise the play button is shown, so exactly one of the two is visible once both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given text differs from the last bad HTML seen.
     */
    private boolean hasNewBadHtml(String html) {

        // Returns true only for a non-null string that differs from lastBadHtml; for example with
        // lastBadHtml null any non-null URI gives true, while a null argument gives false.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Checks to see if the app has been granted system settings permissions.
     * @return 'true' if the app has permission to modify system settings, otherwise 'false'.
     */
    private boolean canWriteSettings() {
        // On SDK level 23 (Marshmallow) and above the permission must be checked
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings
                .System.canWrite(this) : true;
    }

    /* Does the device support phone ringtones?
     * @return 'false' if the device reports that it has no phone radio, otherwise 'true'.
     */
    private boolean isPhoneEnabled() {
        // A missing TelephonyManager is treated as a device with a phone, so ringtone options stay
        // available.
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean phoneEnabled = telephonyMgr == null ||
                telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneEnabled;
    }

    /**
     * Empty or null messages are ignored; otherwise the reused Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // Display the status text
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the accent is derived from the toolbar theme attribute, and if that
     * attribute does not resolve the previous accentColor is kept. iconColor is then the toolbar
     * theme's secondary colour for that accent when available. Play, pause, previous, next, title
     * and both time labels use accentColor, while the shuffle and repeat indicators use iconColor.
     */
    private void applyThemeColors(int color) {
        int primaryColor;
        if (color == -1) {
            primaryColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryColor != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, primaryColor));
                accentColor = primaryColor;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        primaryColor = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (primaryColor != 0) {
            iconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, primaryColor),
                    accentColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the track as a sound of the specified type by starting SetRingtoneService.
     * @param playlistIndex 0-based index of the track of the current playlist
     * @param soundType one of the ringtone types defined by {@link RingtoneManager}:
     * {@link RingtoneManager#TYPE_RINGTONE TYPE_RINGTONE} (1),
     * {@link RingtoneManager#TYPE_NOTIFICATION TYPE_NOTIFICATION} (2) or
     * {@link RingtoneManager#TYPE_ALARM TYPE_ALARM} (4).
     */
    private void setAsSound(int playlistIndex,
            int soundType) {
        // Checks run in this order: external storage mounted, playlist present, valid index and
        // item, not a live stream, and for ringtones a phone-capable device. Each failure shows a
        // long toast; success starts SetRingtoneService with the item, folder and type, and its
        // outcome arrives at SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneEnabled() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily, so this works after onStop cleared other cached views and does
     * nothing if the layout lacks the label.
     */
    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Marks the index as current, reads the item through the adapter and, only when both item and
     * service exist, hands the playlist to the service and sends a PLAY intent with the index.
     * startService keeps the service running beyond the binding; if not bound yet, binding starts
     * and updateControls runs later from onServiceConnected.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null
                ? (AudioItem)recyclerAdapter.getItem(playlistIndex)
                : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Produces the string audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the user-friendly name corresponding to a defined ringtone type.
     * @param soundType one of the sound types defined by {@link RingtoneManager}.
     * @return the user-friendly name corresponding to a defined ringtone type.
     */
    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to display strings and throws
        // IllegalArgumentException for any other value.
        int resource;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resource);
    }

    /**
     * statusText is updated even when no view is found, so later comparisons see the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title used as the analytics label.
        return (getString(R.string.Audio547475_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Determine if this is a detail activity */
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material argument.
        return (helper.isReachable(this, "material"));
    }

    /* Does the activity need a toolbar? */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Builds an empty playlist shell with path, origin, current modes and this class name and
        // publishes it through the manager's static slot before startService, so it is in place
        // when the service handles the EXPAND intent. The intent names the four track arrays and
        // asks for a save after expanding; the result arrives as PLAYLIST_EXPANDED.
        Intent expandIntent =
                new Intent("com.galviLin.Audio547475.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio547475_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio547475/playlist_0";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio547475_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547475_track_files);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547475_track_titles);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547475_track_descriptions);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547475_track_types);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio547475_playlist.json");
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh action view signals that expansion is in progress until hideRefreshAction
        // collapses it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then handles autoplay once the service is bound. Autoplay starts only when the
     * service is stopped, or paused on another playlist; for example, a service paused on this
     * playlist is not restarted, yet the autoplay markers are still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547475));
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // Without any autoplay request there is nothing more to do.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /* Copies the service's playing state into a newly loaded playlist and passes the playlist to the service */
    private void restoreServiceState(Playlist loadedPlaylist) {
        // Does nothing without both a service and a loaded playlist; with a service that has no
        // playlist the loaded playlist is simply handed over.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service's playlist does not match the activity's previous playlist per
                // isIdentical, the current track is mapped onto the loaded playlist; a service
                // holding a different playlist returns here untouched.
                if (!currentPlaylist.isIdentical(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at the item actually
                    // playing, the playing item is looked up in the loaded playlist, first as an
                    // item and then by URI; for example an item playing at index 3 that moved to 5
                    // becomes index 5.
                    int trackPosition = currentPlaylist.getCurrentIndex();
                    if (trackPosition == -1 ||
                            !AudioItem.areEqual(currentPlaylist.getItem(trackPosition),
                                    audioService.getCurrentItem())) {
                        // Currently playing item doesn't match selected item,
                        // so select currently playing item
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackPosition =
                                    loadedPlaylist.indexOf(selectedItem);
                            if (trackPosition == -1) {
                                trackPosition =
                                        loadedPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackPosition)) {
                        loadedPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The loaded playlist takes the service's playback state, which saveListState
                // later stores.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, unlike getPreferences, which
     * stores the list position in a file for this activity class alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galviLin.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns null only when getPrefs does, so the playlist and service
     * fallbacks are reached only in that case; otherwise the saved value or its OFF default wins.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as for repeat mode: saved preference first, with SEQUENTIAL as its default, then
     * playlist, service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf requires the stored text to be a RepeatMode constant name; with no stored value the
     * OFF default applies.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * valueOf requires the stored text to be a ShuffleMode constant name; with no stored value
     * SEQUENTIAL applies.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when none was saved; nothing happens before
     * onCreate creates the layout manager.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, with NO_POSITION mapped to 0 so a later scroll
     * target is never negative, plus the playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save a non-negative position of the first completely visible list item
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    // Save the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The conditional binds after &&, so this is true only when both service and playlist exist
     * and isSamePlaylist matches; it does not check whether audio is running, so a stopped service
     * holding this playlist still gives true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
                && playlist != null
                ? playlist.isSamePlaylist(audioService.getPlaylist())
                        : false);
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts; read-only mounting does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists the request is only remembered, and onCreateOptionsMenu
     * carries it out later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            // Show it once the options menu has been created
            showRefreshAction = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshAction = false;
        }
    }

    /**
     * Also drops any deferred request, so a menu created later does not show the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // De-activate expand playlist (refresh) action view
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshAction = false;
    }

    /* Update the UI controls */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service holding this playlist all controls reset: seek bar disabled at 0,
            // play button, both times 0:00, the no-track title, no blinking, rows redrawn.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // No current item for playlist. Disable controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Set max time on seek bar
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when nothing better is shown, so an
                    // error message or an existing title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater chain, which stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        // Queue up the progress update runnable
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaces any previous listener; only user drags seek, and only while the service
                // holds this playlist, although the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                });
                // Shows play or pause to match the service's actual state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /* Save the playlist to a file in the device's private file space */
    private void savePlaylist() {
        // Publishes the playlist through the manager's static slot and starts a SAVE request; the
        // PLAYLIST_SAVED reply needs no handling.
        Intent saveIntent =
                new Intent("com.galviLin.Audio547475.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio547475_PlaylistManager.class);
        saveIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio547475_playlist.json");
        Audio547475_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /* Stop blinking the track time label */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up; otherwise the timer stops and the
        // label is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable flips the current-time label between visible and invisible on each tick of the
     * timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                // Toggle the track time indicator between visible and invisible
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after use means ticks alternate between showing and hiding.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time label from the service and reposts itself after 1000 ms
        // only while playing; the chain ends once playback stops or the service or seek bar is
        // gone.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormat.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /* When true, the next blink shows the track position indicator */
    private boolean blinkVisible = false;

    /**
     * Handles item selection in the track list.
     * @param playlistIndex index of the item that was selected.
     */
    @Override
    public final void onItemClick(int playlistIndex) {
        // Negative positions carry no playlist index and are ignored.
        if (playlistIndex < 0) {
            return;
        }

        playTrackAt(playlistIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneEnabled()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the result of the request for Android system settings permission.
     *
     * @param requestCode the request code originally supplied to startActivityForResult().
     * @param resultCode the integer result code returned by the child activity.
     * @param data an Intent, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; if the permission is now
        // granted and a request is pending, it continues with the storage-permission step,
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles back button presses. Currently calls the superclass.
     */
    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands the activity's playlist to the service, replacing
                        // whatever it held, and plays the current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.galviLin.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // With the service on this playlist the service skips; otherwise only the
                    // selection moves and the rows are redrawn.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        // Not playing: just move the selection
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // Not playing: just move the selection
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes and confirms the new mode with a
                    // toast.
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextItemId = item.getItemId();
        if (contextItemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId)
            {
            // Sound actions go through the write-settings step first when it is missing, then the
            // storage-permission step, and only then reach setAsSound.
            case 1:
                // Set as ringtone action on audio item
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, contextItemId);
                    } else {
                        requestWriteSettingsPermission(1, contextItemId);
                    }
                }
                break;
            case 2:
                // Set as notification sound action on audio item
                if (allowNotification) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, contextItemId);
                    } else {
                        requestWriteSettingsPermission(2, contextItemId);
                    }
                }
                break;
            case 3:
                // Set as alarm sound action on audio item
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, contextItemId);
                    } else {
                        requestWriteSettingsPermission(3, contextItemId);
                    }
                }
                break;
            case 4:
                // Share action on audio item
                if (allowShare) {
                    // Shares describeItem's text as plain text through ACTION_SEND; a missing
                    // playlist or item shows an error toast and starts nothing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null) {
                            String itemText = describeItem(audioItem);
                            // An empty description falls back to a listening_to message built from
                            // the app name.
                            if (itemText.length() == 0) {
                                // Shouldn't occur: At least the app name should be
                                // included in the description
                                itemText = getString(R.string.listening_to,
                                        ColorUtils.getAppName(this, colorTheme));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    itemText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch that
            // eventually shows the info dialog.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Prepares a PLAY intent for this track and playlist, wrapped in a PendingIntent, and
            // hands it to the cache download so playback can begin once the file arrives; a second
            // PendingIntent can reload the playlist file.
            case 11: // Download item and play it when the download completes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Separate ids from UniqueIds give the two PendingIntents different
                        // request codes, so they remain distinct PendingIntents.
                        final int autoplayRequest = UniqueIds.next();
                        String title = audioItem.title;
                        Intent audioServiceIntent =
                                new Intent("com.galviLin.audio.action.PLAY", null,
                                        this, AudioService.class);
                        audioServiceIntent.putExtra(
                                "com.galviLin.extra.TRACK_INDEX",
                                contextItemId);
                        audioServiceIntent.putExtra(
                                "com.galviLin.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            audioServiceIntent.putExtra(
                                    "com.galviLin.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        audioServiceIntent.putExtra(
                                "com.galviLin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547475_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.galviLin.extra.TITLE",
                                    title);
                        }
                        // Provide an intent that can load the playlist
                        Intent returnIntent = Audio547475_PlaylistManager.createLoadIntent(this, "Audio547475_playlist.json");
                        PendingIntent pendingReturn =
                                PendingIntent.getService(this,
                                        UniqueIds.next(),
                                        returnIntent,
                                        0);
                        audioServiceIntent.putExtra("com.galviLin.extra.PLAYLIST_LOAD_INTENT", pendingReturn);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        autoplayRequest,
                                        audioServiceIntent,
                                        0);
                        // A null PendingIntent means nothing can be handed to the cache, so an
                        // error toast is shown instead.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to the cache service as a DOWNLOAD intent carrying the URI, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galviLin.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galviLin.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Cache audio item
                // Same routing as the download-and-play case but without autoplay; live streams
                // and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            cacheIntent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.galviLin.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download of audio item
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the track through playTrackAt.
            case 15: // Play item
                playTrackAt(contextItemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause item
                // Pauses only when the chosen row is the current track of the playlist the service
                // holds.
                if (audioService != null && playlist != null)
                {
                    boolean isServicePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean pauseNow = isServicePlaylist && playlist.isCurrentIndex(contextItemId);

                    if (pauseNow) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop item
                // Stops only when the chosen row is the current track of the playlist the service
                // holds.
                if (audioService != null && playlist != null)
                {
                    boolean isServicePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean stopNow = isServicePlaylist && playlist.isCurrentIndex(contextItemId);

                    if (stopNow) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // Reset the playback position of the item to 0
                // For the current track of the service's playlist the service seeks to 0 as well;
                // any other row only has its cached progress reset, which needs the cache service,
                // and the rows are redrawn whenever something changed.
                if (audioService != null && playlist != null)
                {
                    boolean isServicePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean resetNow = isServicePlaylist && playlist.isCurrentIndex(contextItemId);
                    boolean refreshRequired = false;

                    if (resetNow) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUrl(contextItemId), 0);
                        }
                        refreshRequired = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUrl(contextItemId), 0);
                        refreshRequired = true;
                    }
                    if (refreshRequired) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete audio item
                // A bound cache service deletes the download directly; otherwise a DELETE intent
                // with the URI is sent to it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.galviLin.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the track-info dialog was showing or an info fetch was pending before
        // recreation.
        boolean showingTrackInfoInitially = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547475_activity_title);
        // Inflate the music controls
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stubControls.setInflatedId(View.NO_ID);
            View inflatedControls = stubControls.inflate();
            if (inflatedControls == null) {
                stubControls.setVisibility(View.GONE);
            }
        }
        // Initialize the audio controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list and its layout manager must exist before refreshList or restoreListScroll run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Create a new LinearLayoutManager and set it as the layout manager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = ColorUtils.getColorTheme(this);
        }

        boolean restoredState = savedInstanceState != null;
        // These keys must match those written in onSaveInstanceState.
        if (restoredState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoInitially = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending counts as showing track info, so the playlist is
            // loaded without an age limit.
            if (pendingItem != null) {
                showingTrackInfoInitially = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index of -1 means the launching intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle this activity starts its own load, or builds the playlist
        // directly when no expansion is needed.
        if (!Audio547475_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio547475_track_types,
                    R.array.Audio547475_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved playlist may be up to 86400000 ms, which is 24 hours, old;
                // while track info is showing or pending the value 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoInitially
                        ? 86400000L
                        : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio547475/playlist_0";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio547475_track_files,
                        R.array.Audio547475_track_titles,
                        R.array.Audio547475_track_descriptions,
                        R.array.Audio547475_track_types);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getEffectiveShuffleMode();
                playlistBuilder.repeatMode = getEffectiveRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // Only on a fresh launch are the flags recomputed; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio547475_track_types,
                        R.array.Audio547475_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh indicator until PLAYLIST_EXPANDED or
            // ERROR arrives.
            if (Audio547475_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // progress spinner for getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called to create the app options menu.
     *
     * @param menu the options menu in which you place your items.
     * @return true if you want the menu to be displayed. If you return false,
     *         it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshAction) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout after the superclass handles the delayed
        // load.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Clean up resources used by the activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to
     *         consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                // Re-expand the playlist
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are consumed only when a playlist exists; otherwise the
                // superclass also sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String itemText = "";
                // With a prepared service the text is listening_to with its now-playing title,
                // skipped when that title is the no-track string, plus the current item's
                // shareable URI; otherwise the playlist's current item is described; if both give
                // nothing, the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // Only add the title if not 'no track'
                        String noTrackText = getString(R.string.no_track);
                        if (!title.equals(noTrackText)) {
                            itemText += getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (itemText.length() > 0) {
                                itemText += " ";
                            }
                            itemText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    itemText = describeItem(audioItem);
                }
                if (itemText.length() == 0)
                {
                    // No current item for share, so share the app
                    itemText = getString(R.string.listening_to,
                            ColorUtils.getAppName(this, colorTheme));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave consumed false, so super.onOptionsItemSelected is also
                // called for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Only shows a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        if (!consumed)
        {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Restore state
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is shown as the track_has_no_title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section are shown or hidden together, and the
                    // same pattern repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the scroll view has laid out,
                                // since scrolling earlier could be clamped to an empty height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // A local copy keeps working with the same item while callbacks may clear the field.
            AudioItem pendingCopy = pendingItem;
            if (pendingCopy != null) {
                // For a live stream the info is fetched only when hasNewBadHtml allows it;
                // otherwise the dialog shows at once without stream data.
                if (pendingCopy.trackType.isLiveStream()) {
                    if (hasNewBadHtml(pendingCopy.uri)) {
                        pendingItem = pendingCopy;
                        Audio547475StreamInfoListener streamInfoCallback = new Audio547475StreamInfoListener(this, pendingCopy);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingCopy.uri});
                    } else {
                        showTrackInfo(pendingCopy, DownloadResult.empty());
                    }
                } else {
                    pendingItem = pendingCopy;
                    Audio547475TrackDetailsListener metadataCallback = new Audio547475TrackDetailsListener(this, pendingCopy);
                    // Asset paths combine the playlist folder and the file name, for example
                    // folder Audio547475/playlist_0 and file a.mp3 give
                    // Audio547475/playlist_0/a.mp3; without a folder the file name is used alone.
                    if (pendingCopy.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                        infoTask = assetMetadataTask;
                        try {
                            String assetFile = pendingCopy.uri;
                            String folder = playlist != null ? playlist.folder : "Audio547475/playlist_0";
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + assetFile
                                    : assetFile;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio547475ShowUntaggedTrackInfo(this, pendingCopy));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by a stream metadata task.
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataCallback);
                        infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{pendingCopy.uri});
                    }
                }
            } else {
                // With no pending item, for example after recreation without one saved, a
                // track-info-unavailable message is posted.
                if (handler != null) {
                    handler.post(new Audio547475TrackInfoUnavailable(this));
                }
            }
        }
    }

    /**
     * Prepares the options menu for display.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed; if you return
     *         false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked radio button for the 'shuffle' (play mode) menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem radioButton = shuffleMenu.findItem(itemId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        // Set the checked radio button for the 'repeat' (repeat mode) menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem radioButton = repeatMenu.findItem(itemId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode The request code passed to the permission request.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The stored track index from the earlier request is used; an empty grant array means the
        // request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // Request for set as ringtone
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set as ringtone
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Request for set as notification sound
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set as notification sound
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Request for set as alarm sound
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set as alarm sound
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clear permission request info
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, a manager status of EXPANDED triggers a new expansion and
        // SAVED a reload with the one-day age limit; any other status leaves the playlist as it
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistManagerStatus = Audio547475_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being retained across a configuration change.
     *
     * @return the non-configuration state of this activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so that it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Save track info show requested
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save viewable body scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshAction);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Track information
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the service with a START intent unless a bind is already done or under way,
        // registers the three receivers, then refreshes the controls from whatever state is known.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.galviLin.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Each filter adds CATEGORY_DEFAULT alongside its actions.
            IntentFilter audioServiceFilter = new IntentFilter("com.galviLin.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.galviLin.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.galviLin.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.galviLin.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register a receiver for broadcasts from the SetRingtoneService service
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.galviLin.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register a receiver for broadcasts from the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galviLin.Audio547475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galviLin.Audio547475.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update the controls
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Audio547475_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist for later
            savePlaylist();
        }

        // Cancel the cache state task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the AudioService
        if (serviceBound || serviceBinding) {
            // Both flags are reset after unbinding so onStart can bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove broadcast manager receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again by setTrackTitle and updateControls when needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /* Applies the toolbar swatch colors to the music controls */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            themeColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
