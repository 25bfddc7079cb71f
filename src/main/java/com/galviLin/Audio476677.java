/*
 * Runs a playlist screen for one fixed set of tracks: the playlist is built from resource arrays
 * or loaded, expanded and saved by a separate playlist-manager service, then shown in a
 * RecyclerView and played through a bound AudioService. The playlist manager reports back through
 * local broadcasts, and PlaylistManagerReceiver swaps the result into the activity's playlist and,
 * when it matches, into the service's playlist. onStart binds the player and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so the player bar reflects the
 * service only between those two calls. Shuffle and repeat modes live in SharedPreferences and
 * override the modes carried by any loaded playlist. Setting a track as a ringtone can pass
 * through a write-settings screen and a storage-permission prompt, and pendingGroup and
 * pendingItemId carry the request across those asynchronous callbacks.
 */
package com.galviLin;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * The activity is its own click, item-click and item-context listener. The adapter reports list
 * positions, and those positions double as playlist indices for every track operation, including
 * the item ids placed in the context menu.
 */
public class Audio476677 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Per-activity cache file that the cache service is asked to merge into its shared cache file
     * once the connection arrives.
     */
    private static final String CACHE_FILENAME = "Audio476677_cache.dat";
    /**
     * File name passed to the playlist manager for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio476677_playlist.json";
    /**
     * Used as the builder path for playlists built here, and as the asset folder when no playlist
     * exists yet while track metadata is being read.
     */
    private static final String PLAYLIST_ID = "Audio476677/playlist_4";
    /**
     * Actions sent to the playlist manager service. The matching broadcast strings below must
     * equal the ones that service sends, because the receiver's filter in onStart is built from
     * these constants.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.galviLin.Audio476677.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.galviLin.Audio476677.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.galviLin.Audio476677.PlaylistManager.action.EXPAND";
    /**
     * A NOT_LOADED broadcast makes the receiver fall back to expandPlaylist. LOADED and EXPANDED
     * both replace the activity's playlist with the manager's current one.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galviLin.Audio476677.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galviLin.Audio476677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galviLin.Audio476677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galviLin.Audio476677.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galviLin.Audio476677.PlaylistManager.broadcast.ERROR";
    /**
     * Used when the cache service is not connected, so a download can still be started through an
     * intent instead of a direct call.
     */
    private static final String ACTION_DOWNLOAD = "com.galviLin.AudioCache.action.DOWNLOAD";

    /**
     * The values are stored as enum name() strings and read back with valueOf. A stored name that
     * no longer matches an enum constant makes valueOf throw IllegalArgumentException while the
     * mode is being loaded.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Each code serves three roles: permission request code, pendingGroup value and switch key in
     * onRequestPermissionsResult, which maps it to a RingtoneManager type. Any request code
     * outside these three is handed to the superclass.
     */
    private static final int PERMISSION_CODE_RINGTONE = 1;
    private static final int PERMISSION_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_CODE_ALARM_SOUND = 3;

    /**
     * Ids for the legacy showDialog API. onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it, or starts the metadata fetch, every time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int METADATA_PROGRESS_DIALOG = 3;
    /**
     * Request code that marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_AS_RINGTONE = 1;
    /**
     * Group ids are used as the ContextMenu groupId, and the item id is the playlist position.
     * onContextItemSelected dispatches on the group and reads the position back from getItemId.
     */
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_FILE = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_AND_STOP = 18;
    private static final int GROUP_DELETE = 19;

    // Persisted state that needs to survive configuration changes
    String trackInfoTitle;
    /**
     * Filled by showTrackInfo, read by onPrepareDialog and written to or restored from the
     * instance-state Bundle. A recreated activity can therefore redraw the open track info dialog
     * without fetching the metadata again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment a track-info request is chosen until showTrackInfo or a cancel
     * clears it. It is saved as "GettingTrackInfo", and a restored non-null value makes onCreate
     * treat a fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * isNewHtml compares a live stream's uri with this value. When they are equal, the stream-info
     * fetch is skipped and an empty result is shown instead.
     */
    volatile String lastBadHtml;
    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance. isParentReachable asks it whether a parent activity
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether a real title is showing, and it
     * survives recreation as "StatusText".
     */
    private String statusText;
    /**
     * Vertical offset of the track info dialog's ScrollView. It is captured only while the dialog
     * is showing and re-applied in a posted runnable after the dialog's text is set.
     */
    int trackInfoScrollY;

    // Whether the playlist can be expanded by the playlist manager.
    private boolean playlistExpandable = false;

    // Whether the first track should start playing once the playlist is ready.
    private boolean autoPlayPending;

    // Pending permission request
    private int pendingGroup = -1;
    /**
     * Both values are -1 when no request is pending. Every accept, refuse or cancel path resets
     * them together, so a later result never acts on a stale track.
     */
    private int pendingItemId = -1;

    // For storing the theme selected for this instance.
    int themeId = -1;

    // Set while a non-configuration instance is being retained.
    private boolean retainedInstance = false;

    // List
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Progress flag
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady records a spinner request that came before the refresh menu item
     * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
     * item stays in the menu at all, and is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Set just before the track info dialog is shown, and cleared by its OK button or by a cancel.
     * onPrepareDialog fills the views only while this is true.
     */
    boolean showingTrackInfo;

    // Dialog views
    private View trackInfoView;

    private int toolbarColor;
    /**
     * Cancelled and dropped in onStop, so a running pass stops checking the cache while the
     * activity is not visible.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * The running metadata fetch. The progress dialog's cancel and onDestroy both cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    MetadataTask metadataTask;

    /**
     * The activity's own playlist object. When the service already holds the same playlist, the
     * activity adopts the service's object so both share one index and one player state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistSnapshot playlistSnapshot;

    // Audio player
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting tints until applyThemeColors replaces them. activeColor marks enabled controls and
     * states that are on, and inactiveColor marks indicators that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * bindRequested stops a second bindService call while a connection is still pending. onStop
     * unbinds when either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Ringtone and preferences
    private boolean ringtoneAllowed = true;
    /**
     * Each flag gates both the context-menu entry in onCreateItemContextMenu and the matching
     * action in onContextItemSelected.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar with an
     * icon or removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * The three receivers are created in onStart only when null and are set back to null in
     * onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Toggled on each blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the activity's
     * looper thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private boolean cacheBound;
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. The
     * first path that has both a playlist and a service consumes it and resets it to -1, so it
     * plays at most once: either the player connection or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only by cacheConnection. Callers that find it null start AudioCacheService with an
     * intent instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Runs once the player service binds. It refreshes the player bar, restarts blinking if
     * playback is paused, reconciles the two playlists, fires any pending auto-play and redraws
     * the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service. The null checks on audioService below
            // cover the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The player bar is drawn before the playlists are reconciled, so it first reflects
            // whatever the service was already playing.
            refreshPlayerUi();
            // Paused playback of this playlist shows the blinking time at once, rather than
            // waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with an empty playlist takes the activity's list without auto-play. A
            // service that holds the same playlist gives its own object to the activity and the
            // adapter. A different playlist is left alone, so other playback is not disturbed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing the service's object keeps the current index and player state in one
                    // place, so the list rows show what the service is actually doing.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over the generic "play first
                // track" flag. Both flags are cleared, so this connection cannot start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    Audio476677.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Modes are resolved through getShuffleMode and getRepeatMode, which fall back to the
            // service's modes when no stored or playlist value is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connection, the service switches to its shared cache file and then merges the
     * per-activity file into it. The order matters: merging before the switch would target
     * whichever file was active before.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The snapshot is dropped together with the connection, so it is never read against a
            // cache service that is no longer bound.
            playlistSnapshot = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlink stops the
     * timer and forces the view back to visible, so the time never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one track. Metadata goes in parentheses after the title. Title "T"
     * with artist "A" and year "Y" gives "T (A, Y)", and "T" with album "B" only gives "T (B)". A
     * shareable uri is appended after a space. An empty result returns "" rather than a formatted
     * string, so callers can substitute the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Null and empty strings are treated alike, so a field is either fully present or
                // left out of the parentheses.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The album leads when present, then the artist, then the year. Only fields that
                // are present get a ", " separator, so no empty slots or doubled commas appear.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // The uri is appended only when the item says it is shareable, so the share text
                // carries no link for other items.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, the raw uri becomes the whole text, and the shareable check
                // above is not applied in this branch.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format. An empty return tells callers
        // to supply their own fallback text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to,  nowPlaying) : "";
    }

    /**
     * Stores the request before any prompt, so the asynchronous callbacks know which track and
     * sound type to apply. When storage-write permission is already granted, the sound is set at
     * once and the pending values are cleared. Otherwise the result arrives later in
     * onRequestPermissionsResult, which performs the same mapping.
     */
    private void setRingtoneWithPermission(int code, int itemId) {
        // Check: first check external storage permission
        pendingGroup = code;
        pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal. A confirm dialog explains the request first, and only
            // OK triggers the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check "Don't ask again".
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingGroup holds the same value as the code parameter, so the
                                // request code still tells onRequestPermissionsResult which sound
                                // type to set.
                                ActivityCompat.requestPermissions(Audio476677.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button clear the pending request, so a
                                // later permission result finds nothing to apply.
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // The pending values are left set here, because onRequestPermissionsResult reads
                // pendingItemId before clearing it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Maps each permission code to a RingtoneManager type. Any other code sets nothing,
            // but the pending request is still cleared below.
            switch (code) {
                case PERMISSION_CODE_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CODE_NOTIFICATION_SOUND:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CODE_ALARM_SOUND:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, giving a maximum age in
     * milliseconds. The answer comes back as a LOADED broadcast, which swaps in the loaded
     * playlist, or a NOT_LOADED broadcast, which leads to expandPlaylist.
     */
    private void loadPlaylistFile(long ageMillis) {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, Audio476677.this, Audio476677_PlaylistManager.class);
        loadIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(loadIntent);
    }

    /**
     * Receives the result of a metadata fetch. The task and pending item are cleared first, so a
     * later instance-state save no longer records a fetch in progress. The dialog work is posted
     * to the handler, so it runs on the activity's looper even when the callback comes from
     * elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        // Removing the progress dialog and showing the info dialog are done in one posted
        // runnable, so the two dialogs swap in a single step.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(METADATA_PROGRESS_DIALOG);
                    String shoutcastInfo;
                    String NL = System.getProperty("line.separator");
                    // A result that is neither null nor the DownloadResult.empty() value adds the
                    // stream's song title and listener figures. Otherwise only the item's own
                    // title is shown.
                    if (info != null && info != DownloadResult.empty()) {
                        // A non-empty song title goes under the track title after a blank line.
                        // Track "T" with song "S" becomes "T", line break, line break, "S".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + NL + NL + info.getSongTitle() : item.title;
                        // A non-zero status selects the online label. The listener counts, peak,
                        // maximum and bitrate each get their own formatted line.
                        shoutcastInfo =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections. Only the title, stream-status text and the item's
                    // description can appear.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then stores
     * it in preferences. The service's list is shuffled only when it is not identical to the
     * activity's list, so one shared list is not shuffled twice. A null or empty message shows no
     * toast, which is how the menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the stored mode is already in place when getShuffleMode
        // is next called, for example while the menu is being prepared.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only tints the existing drawable. Every other mode resets the drawable and tints it
     * inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon. OFF and ALL_TRACKS share one icon and differ only in tint, so
     * the colour is what tells them apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service, sets it on the playlist, redraws the indicator and
     * stores it with a synchronous commit. The optional toast follows the same rule as
     * setShuffleMode.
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
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button code they receive.
     * The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service is playing this activity's playlist. Button views are looked up once and cached
     * in the fields.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // A service busy with another playlist still shows the play button here, so tapping it
        // plays this playlist.
        boolean playing = showPause && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml. Null input returns
     * false, and while lastBadHtml is null every non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Saves the pending request and offers to open the system write-settings screen for the app.
     * The return lands in onActivityResult with REQUEST_WRITE_SETTINGS, which continues with the
     * storage-permission step. Refusing or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened with startActivityForResult, so onActivityResult
                        // runs when the user comes back and can check the permission again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galviLin"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track. Callers assign
     * the field playlist before calling, so the identity check compares against the new list
     * itself. A service playlist that is neither identical to nor the same playlist as the new
     * list is left untouched, and the method returns early. A missing service playlist simply gets
     * the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist there is nothing to preserve, so the new list is handed
            // over as it is.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on, looking it up in the new list if needed
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is looked up again when the service's list has no current index,
                    // or when its item there differs from what the service is actually playing.
                    // Current item C at index 3 in the old list and index 5 in the new list gives
                    // index 5. If equality finds nothing, the uri is matched instead.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1, and isValidIndex rejects it, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the new list's rows show playing or paused at
                // once, without waiting for the next state broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0, so the next play from this list starts at the beginning
            // of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then refilled, so repeated messages
            // reuse one toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means no toolbar swatch is available yet. activeColor then comes from
     * the toolbar theme's primary colour, or keeps its old value when there is no toolbar theme.
     * inactiveColor is derived from activeColor through the theme's secondary colour. The buttons
     * and time texts get activeColor, and both indicators start inactive until the update methods
     * tint them again.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        // Compensate for dark/light differences
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor, so without a toolbar theme on- and
        // off-indicators look the same.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Local views are looked up here instead of the cached fields, so the tint also applies
        // when those fields have not been filled yet.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in a fixed order, each failure giving its own toast: external storage
     * mounted, a playlist present, a valid index, not a live stream, and telephony available when
     * the type is a ringtone. Only then does SetRingtoneService receive the item, the playlist
     * folder and the type. Its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    // A live stream cannot become a sound file, so the toast names the requested
                    // sound type through getTypeLabel.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item is sent as an extra, so the service works from the track's data
                        // rather than from this activity's playlist.
                        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time view on first use and caches it. onStop does not clear this field.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first, so the service sees the right track, then reads the
     * item through the adapter using the same index. Playback needs a service reference, and
     * without one nothing happens. The play intent carries the index, and the UI is refreshed
     * straight away when bound, or once binding completes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Setting the index even when nothing can play keeps the list's highlighted row in
            // step with the tap.
            playlist.setCurrentIndex(index);
        }
        // Reading the item through the adapter relies on the adapter holding the same playlist,
        // which refreshPlaylistView and the connection callback keep in place.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            // Try playing with service
            if (audioService != null) {
                // The service is given this activity's playlist with auto-play off and a start
                // position of 0, so the explicit play intent alone decides what plays.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galviLin.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlayerUi treat the title as missing
                // and take the service's now-playing text.
                titleView = null;
                // Binding here covers a play request that arrives before the connection from
                // onStart; the connection callback then refreshes the player bar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Finds the current-time view on first use and caches it. The blink timer and stopBlink use
     * the same field.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localised label of a RingtoneManager type for toast messages.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types have labels. Any other value
                // throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Sets the title text and records it in statusText. The title view is looked up again after
     * playTrackAt or onStop clear it.
     */
    private void setTrackTitle(String text) {
        // statusText is recorded even when no view exists, so the text can be saved and restored.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Hands the playlist manager an empty playlist that carries the path, the current modes and
     * this activity's class name. The manager fills the tracks from the four resource arrays and
     * saves the result afterwards. The refresh spinner runs until an EXPANDED broadcast, or an
     * ERROR broadcast with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio476677_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The skeleton travels through a static setter rather than the intent, so it must be set
        // before startService below.
        Audio476677_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476677_track_files);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476677_track_titles);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476677_track_descriptions);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476677_track_types);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the request is sent. If the menu item does not exist yet,
        // showRefreshAction leaves a flag for onCreateOptionsMenu to replay.
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Background pass that checks each playlist entry's cache record against the files on disk and
     * against live playback, and returns whether any record changed. The activity field must be
     * set before execute, because doInBackground reads everything through it. The loop checks
     * isCancelled after every track, so onStop can stop it part way.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Back-reference used for the playlist, both services and the list. Nothing in the task
         * assigns it, so the creator must.
         */
        Audio476677 activity;

        /**
         * Returns true when at least one cache record was updated, so onPostExecute redraws the
         * list only when something changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // A missing playlist or cache service skips the whole pass, and false is returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkPrefs.isOfflineCacheEnabled();
                boolean autodownload = NetworkPrefs.isAutoDownloadEnabled();
                AudioItem currentAudioItem;
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current item is an empty
                    // item, so no entry in this list counts as current.
                    currentAudioItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (this.activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                // A complete entry whose file is missing is marked incomplete.
                                // With the offline cache disabled, fileExists is always false, so
                                // every complete entry gets marked incomplete.
                                if (cacheItem.complete) {
                                    boolean fileExists = cacheEnabled && this.activity.audioCacheService != null &&
                                            !TextUtils.isEmpty(cacheItem.fileName) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.activity.audioCacheService != null &&
                                            !TextUtils.isEmpty(cacheItem.fileName) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only downloadable tracks that are not live streams.
                                if (autodownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is set from the service's live state:
                            // streaming or playing while it plays, paused while paused, and
                            // untouched otherwise.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Playback marks cannot be
                    // checked without a service to read the state from.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean fileExists = cacheEnabled && this.activity.audioCacheService != null &&
                                            !TextUtils.isEmpty(cacheItem.fileName) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.activity.audioCacheService != null &&
                                            !TextUtils.isEmpty(cacheItem.fileName) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed directly, relying on doInBackground always returning a
            // boolean.
            Boolean changed = (Boolean)result;
            // Redraws only when the task was not cancelled and something changed, and only while
            // the list view exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as all three listener roles. Later
     * calls only swap the playlist into the existing adapter. The saved scroll position is then
     * restored, and any pending auto-play is tried. Auto-play fires only when the service is
     * stopped, or paused on another playlist, so it never interrupts active playback. Both flags
     * are cleared either way, so a skipped auto-play is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is built around whatever playlist exists at this moment; later loads go
        // through setPlaylist instead.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476677));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the data swap lets scrollToPosition target rows that now exist.
        restoreListPosition();
        // Auto-play needs both the playlist and the service. Without both the flags stay set, and
        // the player connection can consume them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service that is playing, even another playlist, blocks auto-play. Only
                // stopped, or paused on a different list, allows it.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared named preference file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which stores this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galviLin.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatPref supplies OFF as the default name, it
     * returns null only when getPrefs does, so the playlist and service fallbacks apply only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatPref();
        // Fallback order: the activity's playlist, then the service, then OFF.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Reads the stored repeat name, defaulting to OFF. valueOf throws if the stored string is not
     * a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf requires an exact constant name, such as the name() string that
            // setRepeatMode wrote.
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved under "listIndex" in this activity's own preferences, or to
     * row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. It also records the
     * playlist's player state and current track when a playlist exists. Nothing is written while
     * the layout manager is missing.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            // NO_POSITION is -1 and would be a bad scroll target, so it is replaced by 0 below.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // playerState.name() needs a non-null playerState on the playlist.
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
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this one. Most player-bar updates and transport routing depend on this
     * check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a phone type of NONE reports a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The negated NONE check treats every known phone type as telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts. Read-only and all other states return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view, which shows the spinner, or records the request when the
     * menu has not been created yet. onCreateOptionsMenu then replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists, and always drops any deferred request, so a
     * later menu creation does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. When the service plays this playlist, the seek bar
     * is enabled and, once the track is prepared, filled with the duration, the position and both
     * time texts. Otherwise the bar is reset to an idle look with the no_track title. Nothing is
     * drawn at all when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // This check also guards the listener below, so user seeks are only wired up while
            // this playlist is playing.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only after preparation. Before that, the bar just
                // shows progress 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Without a title yet, take the service's now playing text
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        // The service's now-playing text replaces the title only when no title
                        // view is cached, no title was set yet, or the title is the no_track text.
                        // A title that is already showing is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String timeString;
                    // A position of -1 shows 0 and "0:00". Any other value is shown and formatted
                    // by TimeFormat.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        timeString = TimeFormat.format(current);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormat.format(total) : "0:00");
                    // progressUpdater is scheduled one second ahead and keeps rescheduling itself
                    // while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. It seeks only for user drags, and only
                // while the service is playing this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress changes from the updater and broadcasts also call
                        // this listener, and the fromUser check keeps them from seeking.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle reset also stops blinking and redraws the list, so rows no longer show
                // a playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the activity's playlist to PLAYLIST_FILENAME. The
     * playlist goes through the manager's static current-playlist slot, which must be filled
     * before startService.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio476677_PlaylistManager.class);
        saveIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // This overwrites whatever current playlist the manager held, so it must come right before
        // the save request.
        Audio476677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the timer and forces the time visible, so paused-state blinking never leaves the time
     * hidden. Nothing happens while the time view is not cached.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service's position each second to move the seek bar and the time text, and stops
     * rescheduling itself once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }

                    // Reposting only while playing ends the loop once playback stops or pauses.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    ///////////////////////////
    // Public Methods
    ///////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 of NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // The adapter position is used directly as the playlist index.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Only a valid position gets a menu. A missing item still gets the generic header and the
        // sound and share entries, but not track info. Each entry uses the position as its item
        // id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check setAsRingtone makes
            // later.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed, the saved request
        // continues to the storage-permission step. If not, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A cancel or a refusal in between clears
                // them, and the step is skipped.
                if (pendingGroup != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }

        // The superclass still receives every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        Intent intent;
        final int id = view.getId();

        // Play hands the activity's playlist to the service and starts its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Starting from this list's own current index means a service that was playing
                // another playlist switches to this one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current index passes its -1 through unchanged.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galviLin.extra.TRACK_INDEX", position);
                intent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev is forwarded to it. Otherwise only the
            // activity's playlist cursor moves, and the list redraws without starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the cursor alone changes which track play will start next.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the advance came from the user; the service path sends
                // its own next action instead.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL counts as on, so a tap always lands on one of the two
            // modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        AudioItem audioItem;

        // The item id is the playlist position. -1 means no position, and the item goes straight
        // to the superclass. Every group handled below returns true, and unknown groups fall to
        // the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_SET_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        // The sound-setting path is write-settings first, where needed, then the
                        // storage permission inside setRingtoneWithPermission, then setAsRingtone.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_CODE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_CODE_RINGTONE, itemId);
                        }
                    }
                    break;
                case GROUP_SET_AS_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_CODE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case GROUP_SET_AS_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_CODE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_CODE_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                // Recording the item and opening the progress dialog is enough, because
                // onPrepareDialog starts the right metadata fetch for it.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to pick the task.
                            pendingTrackItem = audioItem;
                            showDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case GROUP_PLAY_FILE:
                case GROUP_PLAY_STREAM:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause and stop apply only when the chosen row is the service's current track
                    // in this same playlist. Other rows are ignored.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_RESET_AND_STOP:
                    if (audioService != null && playlist != null) {
                        // Reset rewinds the service to 0 only for the current track of this
                        // playlist. The stored progress for the row's url is reset to 0 in both
                        // branches whenever the cache service is connected.
                        boolean stopService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (stopService) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // seekTo(0) rewinds without stopping playback.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                            }
                        }
                        // The list redraws whenever something was reset, so the row's progress
                        // display follows.
                        if (stopService || audioCacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Only downloadable tracks that are not live streams are downloaded. Other
                        // tracks are silently ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                // Without a connected cache service, the download request travels
                                // as an intent, with AUTOPLAY false.
                                intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galviLin.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.galviLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_PLAY_AFTER_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from UniqueIds.
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match one already registered, and with flags 0 its old extras would
                            // be kept.
                            int requestCodeFinish = UniqueIds.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galviLin.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                            // The service gets the track index, player type, playlist id, manager
                            // prefix and title, so it can play the track once the download
                            // finishes without this activity.
                            if (playlist != null) {
                                playIntent.putExtra("com.galviLin.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.galviLin.extra.PLAYLIST_MANAGER_PREFIX", Audio476677_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galviLin.extra.TITLE", title);
                            }
                            // A nested PendingIntent for the playlist load rides along, so the
                            // service can reload this playlist from its file.
                            Intent loadIntent = Audio476677_PlaylistManager.createLoadIntent(Audio476677.this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(Audio476677.this, UniqueIds.next(), loadIntent, 0);
                            playIntent.putExtra("com.galviLin.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // The play request is wrapped in a PendingIntent, so the cache service
                            // can fire it once the download completes.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCodeFinish,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service gets the PendingIntent directly.
                                // Otherwise it travels in a download intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(ACTION_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galviLin.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galviLin.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                // An empty share text falls back to the listening_to text with the
                                // app name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true here, even when a guard inside it blocked the
            // action.
            return true;
        }
        // A -1 item id reaches the superclass untouched.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass runs first, so the layout is already set when the views below are looked
        // up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio476677_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout. A null result hides the stub so no
        // empty slot remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout, instead of giving it the
            // stub's inflated-id value.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Register play, pause, prev, and next button listeners
        if (playButton == null) {
            // Play and pause are cached in fields for updatePlayPauseButtons. The other controls
            // only get this activity as their click listener.
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)Audio476677.this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)Audio476677.this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)Audio476677.this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // List
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        // The recycler needs its layout manager before any adapter arrives, and the list-position
        // helpers rely on this same manager.
        recyclerView.setLayoutManager(this.layoutManager);

        // The theme id is resolved only when unset, so an existing value is kept.
        if (themeId == -1) {
            themeId = ColorUtils.getColorTheme(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, an in-progress fetch, the title text and the
        // refresh flags. A restored pendingTrackItem marks a fetch as in progress, which changes
        // the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is put back in the view at once, so the player bar is not blank
            // while the service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play request. A valid index is played by whichever path first has
            // both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Generic first-track auto-play is always off at creation; only an explicit index can
        // auto-play.
        this.autoPlayPending = false;

        // When the manager is idle, the playlist comes either from the stored file, for expandable
        // playlists, or is built right here from the resource arrays.
        if (!Audio476677_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the types and files arrays whether the manager
            // must build the playlist.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio476677_track_types, R.array.Audio476677_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being fetched, load the saved playlist regardless of its age
                long ageMillis = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylistFile(ageMillis);
            } else {
                // A playlist that does not need expanding is built here from the four arrays, with
                // the current modes applied, and no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistBuilder dataBuilder = builder.addTracks(this, R.array.Audio476677_track_files,
                        R.array.Audio476677_track_titles,
                        R.array.Audio476677_track_descriptions,
                        R.array.Audio476677_track_types);
                dataBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                dataBuilder.shuffleMode = getShuffleMode();
                dataBuilder.repeatMode = getRepeatMode();
                dataBuilder.activityClassName = getClass().getName();
                // The built playlist is shown at once, which can also start a pending auto-play.
                this.playlist = dataBuilder.build();

                // The adapter is created here on this path; expandable playlists get theirs when
                // the manager's broadcast arrives.
                refreshPlaylistView();
            }
        } else {
            // A restored instance already carries these flags. A fresh start while the manager is
            // busy works them out again, so the refresh item appears as needed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio476677_track_types, R.array.Audio476677_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress keeps the spinner showing in this new instance.
            if (Audio476677_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same call runs again from onDelayedAdLoad.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is returned.
            this.displayRotation = display.getRotation();
        }
        // Set initial theme colors
        applyThemeColors(-1);
    }

    /**
     * The track info dialog is built around an inflated view that onPrepareDialog fills each time
     * it shows. The progress dialog is indeterminate, and cancelling it stops the metadata task.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState read from it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // record the dialog as still showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case METADATA_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The cancel acts only while a task exists. It cancels the task, clears
                        // the pending item and removes the dialog, so it is built again for the
                        // next request.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed or adjusted from the flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either forced into the action bar with an icon or removed, depending
        // on shareActionVisible.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass call is given this inflater and false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled, so its callback does not show a dialog for a
        // destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;

        // The service reference is dropped; unbinding itself already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                // Repeat items are handled only when a playlist exists. Without one they fall to
                // the superclass.
                if (this.playlist !=  null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist !=  null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist !=  null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items change the mode but leave handled false, so the superclass also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                String nowPlaying = "";
                // A prepared service supplies the text unless its now-playing text is the no_track
                // string. Its current item's shareable uri is then appended.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to,  title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the text comes from the playlist's current item,
                    // using the same format as the context-menu share.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                // An empty text falls back to the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }

        // Items left unhandled, including the shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers every way of leaving the screen, including recreation.
        saveListPosition();
        // Cleared on every pause, so the flag only reflects a retain request made after it.
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        int visible;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Sections are filled only while the dialog is meant to be showing and its view
                // exists. Each section's heading, rule line and text are shown together when the
                // text is non-empty, and hidden together otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {

                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each repeat the same
                    // show-or-hide pattern on their own heading, line and text views.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        visible = View.VISIBLE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visible);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(visible);
                        }
                    } else {
                        visible = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visible);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setVisibility(visible);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        visible = View.VISIBLE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visible);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(visible);
                        }
                    } else {
                        visible = View.GONE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visible);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setVisibility(visible);
                        }
                    }


                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        visible = View.VISIBLE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visible);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(visible);
                        }
                    } else {
                        visible = View.GONE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visible);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setVisibility(visible);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        visible = View.VISIBLE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visible);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(visible);
                        }
                    } else {
                        visible = View.GONE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visible);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setVisibility(visible);
                        }
                    }
                    // The description section alone restores the saved scroll offset, because it
                    // is the long text.
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        visible = View.VISIBLE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(visible);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(visible);

                            // The scroll is posted, so it runs after layout, when the scroll range
                            // is known; scrolling at once would be clamped to the old content
                            // size.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visible = View.GONE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(visible);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setVisibility(visible);
                        }
                    }
                }
                break;

            case METADATA_PROGRESS_DIALOG:
                // Picks the fetch by track type: a live stream uses StreamInfoTask, an asset uses
                // AssetMetadataTask with a file descriptor, and anything else uses
                // StreamMetadataTask. Each fetch reports through a listener that ends in
                // showTrackInfo.
                AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // A live stream whose uri matches lastBadHtml skips the fetch and goes
                    // straight to showTrackInfo with an empty result.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            Audio476677StreamInfoListener callback = new Audio476677StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // With DownloadResult.empty(), showTrackInfo shows only the item's
                            // title and description.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        Audio476677TrackDetailsListener callback = new Audio476677TrackDetailsListener(this, item);
                        // Asset tracks are read from the APK through AssetManager, so their
                        // metadata comes from a file descriptor rather than a uri.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            this.metadataTask = task;
                            try {
                                String pathName = item.uri;
                                // The asset path joins the playlist folder and the item uri.
                                // Folder "f" and uri "a.mp3" give "f/a.mp3", while a null or empty
                                // folder leaves the uri alone. Without a playlist, PLAYLIST_ID
                                // serves as the folder.
                                String playlistPath = playlist != null ? playlist.folder : PLAYLIST_ID;
                                if (playlistPath != null && ! "".equals(playlistPath)) {
                                    pathName = playlistPath + "/" + pathName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(pathName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio476677ShowUntaggedTrackInfo(this, item));
                                }
                            }

                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            this.metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A missing pending item, for example after a cancel, posts the
                    // track-info-unavailable runnable instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio476677TrackInfoUnavailable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the current mode each time the menu opens. Anything
        // other than SEQUENTIAL checks shuffle-on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :  R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default choice, so any mode without its own case checks repeat-off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted permission sets the sound type that belongs to the request code, for the track
        // stored in pendingItemId. A refusal sets nothing.
        switch (requestCode) {
            case PERMISSION_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pick up the result of a playlist expansion or save that finished while stopped
        if (playlistExpandable) {
            // Only expandable playlists check here for a manager result that finished while the
            // activity was stopped.
            AdLoader.reset();
            // An EXPANDED status requests expansion again, and a SAVED status reloads the file
            // with a one-day maximum age. Other states do nothing here.
            PlaylistStatus status = Audio476677_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears it again.
        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so onCreate can tell an interrupted
        // fetch apart from none.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // The key string must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows. Otherwise the value set by
        // showTrackInfo, or restored earlier, is used.
        if (showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // These flags let a recreated activity bring back the refresh item and its spinner before
        // the manager reports again.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so a change made elsewhere is picked up.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so a second onStart or playTrackAt does not
            // bind again while the connection is pending.
            bindRequested = true;
            Intent startIntent = new Intent("com.galviLin.audio.action.START", null, this, AudioService.class);
            // The START action carries player type 0 for the bound service.
            startIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Handle state and playlist changes (and error message)
        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles. An action missing here
            // never reaches it, even though onReceive has a branch for it.
            IntentFilter filter = new IntentFilter("com.galviLin.broadcast.STATE_CHANGED");
            filter.addAction("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galviLin.broadcast.POSITION_CHANGED");
            filter.addAction("com.galviLin.broadcast.TRACK_CHANGED");
            filter.addAction("com.galviLin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered only when its field is null, so repeated starts never
            // register twice. onStop unregisters and clears them.
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Handle set ringtone results
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galviLin.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Handle broadcasts from PlaylistManager upon Playlist load, saving, and expanding
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager
            // share one receiver.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The player bar is redrawn on every start. The connection callback redraws it again once
        // the service is bound.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio476677_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is written back on stop unless the manager is already saving
            // or expanding.
            savePlaylistFile();
        }

        // Cancelling the task stops its per-track loop and skips its list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from player service, but leave running
        if (serviceBound || bindRequested) {
            // Unbinding while only a request is pending is still valid, because bindService was
            // called. Both flags reset, so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next lookups find the current views.
        titleView = null;
        seekBar = null;

        // Hiding the spinner also drops any deferred request; onCreate shows it again if an
        // expansion is still running.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int swatchContent) {

        // A background swatch of -1 means none, and the controls keep their background. A valid
        // swatch paints the controls' background.
        if (swatchBackground != -1) {
            this.toolbarColor = swatchBackground;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The content swatch becomes the active tint, or -1 makes applyThemeColors fall back to
        // the toolbar theme.
        applyThemeColors(swatchContent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the superclass sets before the views are looked up.
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////
    // Inner Classes
    ///////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies service broadcasts to the player bar. Every broadcast is ignored while the
         * service is playing another playlist, so the bar is not disturbed by unrelated playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before the action is read.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galviLin.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galviLin.extra.STATE");
                intent.getIntExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name. valueOf throws for
                // unknown names and null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop, a real title is blanked, while the no_track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which fills the duration and starts the
                        // progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the current time and starts blinking it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the list, so the rows' play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galviLin.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to position 0.
                    int time = intent.getIntExtra("com.galviLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormat.format(time));
                }
            }
            else if ("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.galviLin.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a real title is showing blanks the title instead, matching the
                // Stopped branch above.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            }
            else if ("com.galviLin.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galviLin.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line instead of a toast, and the next
                // title change replaces them.
                String message = intent.getStringExtra("com.galviLin.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Show the error message as the title
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED swap in the manager's current
         * playlist with the stored modes, sync the service and redraw. NOT_LOADED starts an
         * expansion, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the same playlist as the old one.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the stored preferences override whatever
                // modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static current playlist is the result, and a null one leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio476677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track and state on the new
                    // list, or leaves the service alone when it plays something else.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again right away; onStop saves it too.
                    savePlaylistFile();
                    // Replace the service's playlist only if it was playing this playlist
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Paused playback of the refreshed list restarts the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too-old file falls back to building the playlist through expansion.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

                // The same flow as a load, without the immediate save, because expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio476677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before redrawing, so the adapter shows the current track the
                    // service kept.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Replace the service's playlist only if it was playing this playlist
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // A null STATUS extra is ignored. A status name that is not a PlaylistStatus makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.galviLin.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING hides the spinner. Other error statuses change nothing
                    // here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both SetRingtoneService result actions are received here and leave the screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.galviLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galviLin.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
