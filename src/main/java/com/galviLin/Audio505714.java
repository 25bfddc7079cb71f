/*
 * Shows a bundled list of audio tracks with playback controls, and drives playback by binding to
 * AudioService and sending it action Intents. The Playlist is either built straight from
 * string-array resources or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio505714_PlaylistManager, which answers through local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver feeds playback state into the seek bar, times, title and buttons, but only
 * while the service plays this screen's playlist. Shuffle and repeat modes persist in
 * SharedPreferences. A per-track context menu covers track info, sharing, ringtone setting and
 * cache downloads. The binding and the receivers live from onStart to onStop.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the control buttons. It is also the item click and context-menu
 * listener that PlaylistAdapter receives in refreshList, so list taps end in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio505714 extends AndromoActivity 
                implements View.OnClickListener,
                           PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ItemContextListener
{
    /**
     * Name of the JSON file the playlist manager is told about in loadPlaylist, savePlaylist and
     * expandPlaylist. It is also passed to the load Intent that is wrapped into the
     * download-and-play PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio505714_playlist.json";
    /**
     * Asset folder root. With "/playlist_1" appended it becomes the playlist path in onCreate and
     * expandPlaylist, and the fallback folder when an asset is opened for metadata.
     */
    private static final String FOLDER_NAME = "Audio505714";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate, so the track
     * info dialog, the refresh spinner and the title text survive recreation. Both sides must use
     * these exact keys.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String START_SPINNER = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static boolean firstLaunch = true;
    /**
     * Shared across instances. isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper NAVIGATION_HELPER = new AndromoActivity.ActivityHelper();

    /**
     * Background color for the music controls, taken from the toolbar swatch when one is
     * delivered.
     */
    private int toolbarColor;

    // track status string
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds. Code that uses it tests it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * While this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an Intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // cache sync task
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields and the instance
     * Bundle keeps them, so the dialog can be redrawn after recreation. A null or empty field
     * hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set by the context-menu choice and cleared by
     * showTrackInfo, a cancel or an asset error. It is saved as a Parcelable, so the fetch
     * restarts after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream URI that hasNewHtml compares against before starting a new stream info fetch. Saved
     * under LAST_BAD_HTML. Declared volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastHtml;
    /**
     * True when the track resources call for PlaylistManager. It decides whether onStop saves the
     * list, whether onRestart reloads it and whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshList tries to start track 0 as soon as both the
     * playlist and the service are available. Cleared after that attempt.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null while the menu is not built or has no
     * refresh item. The spinner helpers expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the spinner later. Saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. showTrackInfo sets it; the dialog's OK and cancel
     * clear it. onCreate reads it to choose the maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. On service connect it may be replaced by the service's own
     * instance of the same playlist, so both sides share one object.
     */
    private Playlist playlist;
    private PlaylistSnapshot playlistSnapshot;

    // seek bar
    private SeekBar seekBar;

    // current time and total time fields
    private TextView currentTimeView;
    private TextView totalTimeView;

    // track title
    private TextView titleView;

    // play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The all-ones value marks the theme color as not yet loaded, and onCreate fetches it then.
     * The color is used when the app name stands in for share text.
     */
    int themeColor = 0xffffffff;
    /**
     * Carry a ringtone, notification or alarm request across the permission prompts and the
     * settings screen. Codes 1, 2 and 3 match the context menu group ids and the RingtoneManager
     * type applied later. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Colors for the controls and indicators. applyColorTheme overwrites them during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Binding guards. onStart binds only when neither flag is set, onStop unbinds when either is
     * set, and playTrack binds when the service is not yet bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the per-track context menu entries. The ringtone, notification, alarm and share
     * flags are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // used to toggle the visibility of the time fields, to cause them to blink
    private boolean timeBlinkVisible = false;

    // progress updater
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once by whichever of the service connection and refreshList first has both the playlist and
     * the service.
     */
    private int autoPlayIndex = -1;

    /**
     * On connect, stores the service, redraws the controls and then reconciles playlists. If the
     * service already holds a non-empty list that isSamePlaylist says is ours, that instance is
     * adopted here and in the adapter. If the service holds nothing, ours is handed over. A
     * different non-empty list in the service is kept unless pending autoplay then calls
     * playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            //get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track of this playlist makes the current time blink, as
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseTimeBlink();
            }
            // None of this runs until the playlist exists. If the playlist arrives later,
            // PlaylistManagerReceiver and refreshList do the hand-over instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // is the service playing our list?
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means index and state changes made on either
                    // side are seen by the other without copying.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the playlist instance held by the audio service
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // make the new playlist the adapter's
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets ours, with the start
                    // position and auto-play reset the same way playTrack resets them.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Launch autoplay takes priority over refreshPending. Each is cleared here so it
                // fires at most once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn after connect because getShuffleMode and getRepeatMode
            // may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service taken from its binder and marks it bound. Once it is set, the cache
     * actions call it directly and CacheSyncTask can reconcile entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            //get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestMerge("Audio505714_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSnapshot = null;
        }
    };

    // blink timer for the current time field
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the current time alternates
            // between visible and invisible. startTimeBlink stops the timer and forces the time
            // visible again.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // toggle time field visibility
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // progress bar updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every second through the seek bar while the service is playing,
            // and stops by itself otherwise. refreshPlaybackUi starts it again, including when a
            // Playing broadcast arrives.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar is given -1, which ProgressBar
                // clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then whichever of artist, album and year exist in parentheses
     * joined by ", ", then the URI when the item reports it as shareable. For title "Song", artist
     * "A", no album, year "1999" and a shareable URI u, the result is "Song (A, 1999) u". Without
     * a title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            StringBuilder s = new StringBuilder(item.title);
            boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
            boolean haveAlbum = (item.album != null) && (item.album.length() > 0);
            boolean haveYear = (item.year != null) && (item.year.length() > 0);
            if (haveArtist || haveAlbum || haveYear) {
                s.append(" (");
                if (haveArtist) {
                    s.append(item.artist);
                    if (haveAlbum) {
                        s.append(", ").append(item.album);
                        if (haveYear) {
                            s.append(", ").append(item.year);
                        }
                    } else if (haveYear) {
                        s.append(", ").append(item.year);
                    }
                } else if (haveAlbum) {
                    s.append(item.album);
                    if (haveYear) {
                        s.append(", ").append(item.year);
                    }
                } else if (haveYear) {
                    s.append(item.year);
                }
                s.append(")");
            }
            // The title is non-empty in this branch, so the space before the URI is always added.
            if (item.hasShareableUri()) {
                String prefix = "";
                if (s.length() > 0) {
                    prefix = " ";
                }
                s.append(prefix).append(item.uri);
            }
            shareText = s.toString();
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            shareText = item.uri;
        }
        // Only non-empty text is wrapped in the listening_to format string. A null item, or one
        // with neither title nor URI, yields "", and callers then substitute the app name.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Saves the request, then takes one of three paths. If the permission is already held, the
     * sound is set at once. If a rationale is needed, showConfirmDialog asks first and the request
     * goes out on OK. Otherwise the system prompt opens directly. The prompt's answer lands in
     * onRequestPermissionsResult, which reads pendingItemIndex, so these fields must stay set
     * until then.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Cancelling or dismissing the rationale clears the pending request, so a later
            // permission result cannot act on it.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio505714.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
            // nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file, sending maxAge as the
     * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
     * latter leads to expandPlaylist. onCreate passes 0 when it is restoring the track info
     * dialog.
     */
    private void loadPlaylist(long maxAge) {
        Intent startServiceIntent = new Intent("com.galviLin.Audio505714.PlaylistManager.action.LOAD", null, Audio505714.this, Audio505714_PlaylistManager.class);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startServiceIntent);
    }

    /**
     * Publishes a fetch result in the track info dialog. The task fields clear at once, while the
     * dialog work is posted to the handler, so it runs on the thread that created the activity
     * whatever thread the result came from. With no result, or the empty one, only the item's
     * title and description appear.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // With a result, the song title follows two line separators: item "Radio" and song "Tune"
        // give "Radio", a blank line, then "Tune". Status, listener counts and bitrate fill the
        // shoutcast section one line each.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String tempTitle = item.title;
                    String tempAlbum = "";
                    String tempYear = "";
                    String tempShoutcast = "";

                    if (result == null || result == DownloadResult.empty()) {
                        tempTitle = item.title;
                    } else {
                        // formatting the strings
                        String newLine = System.getProperty("line.separator");
                        tempTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            tempTitle += newLine + newLine + result.getSongTitle();
                        }
                        Integer current = result.currentListeners;
                        Integer total = result.uniqueListeners;
                        Integer peak = result.peakListeners;
                        Integer max = result.maxListeners;
                        Integer bitrate = result.bitrate;

                        // A status of 0 selects the offline label and any other value the online
                        // label. Each count is formatted through its own resource string.
                        tempShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        tempShoutcast += newLine + getString(R.string.metadata_current_listeners, current, total);
                        tempShoutcast += newLine + getString(R.string.metadata_peak_listeners, peak);
                        tempShoutcast += newLine + getString(R.string.metadata_max_listeners, max);
                        tempShoutcast += newLine + getString(R.string.metadata_bitrate, bitrate);
                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections. The scroll offset resets to the top for a fresh
                    // dialog.
                    trackInfoTitle = tempTitle;
                    trackInfoAlbum = tempAlbum;
                    trackInfoArtist = "";
                    trackInfoYear = tempYear;
                    trackInfoShoutcast = tempShoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode, and any mode not listed, restores the shuffle icon in the plain icon color.
     * Shuffle only recolors with primaryColor and keeps the drawable that is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each one
     * when shuffle is turned on. Then it redraws the indicator, stores the mode and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // skip shuffling again when the service holds the same tracks
                if (playlist == null || audioPlaylist.isIdentical(playlist) == false) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, which loadShuffleMode reads back. That stored value wins in
        // getShuffleMode, so without this write the change would be lost on the next read. commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off, and modes not listed, use the plain repeat icon in iconColor. One-track uses the
     * repeat-one icon and all-tracks the plain icon, both in primaryColor, so color marks repeat
     * as active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE, the value getRepeatMode prefers. A null or empty message shows no
     * toast; the options menu relies on that.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must switch on the button id. The cancel
     * listener covers back presses and outside touches, which do not reach the click listener.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    )
    {
        new android.app.AlertDialog.Builder(Audio505714.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only while playback runs and the service is on this playlist, and play in every
     * other case, so exactly one of the two is visible when both exist. Buttons are looked up
     * lazily because the controls come from the ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it asks
     * the file system whether the cache path exists. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileFound(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastHtml, so null never counts as new.
     * onPrepareDialog uses it to choose between a stream info fetch and showing an empty result.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (html.equals(lastHtml) == false));
    }

    /**
     * Offers the system screen that lets this package modify settings, opened with request code
     * 50. onActivityResult continues to the storage permission step once the grant is present.
     * Declining at this dialog clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galviLin"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    // hands the new playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a list that is neither our current object nor the same playlist as
        // the new one, the method returns before setPlaylist and the other list keeps playing.
        // Otherwise the current track carries over. The service's index is kept while it still
        // points at the service's current item; if not, the item is searched for in the new list
        // by value and then by URI. For example, a stale index with the playing item at 5 in the
        // new list selects 5. An invalid index leaves the new list's own index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list; saveListPosition later
                // writes it from this field.
                newPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service had no list, handing the new one over with a zero
            // start position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color from the toolbar theme; if no toolbar theme
     * resolves, primaryColor keeps its previous value. iconColor is the theme's secondary color
     * derived from primaryColor, or primaryColor itself when there is no toolbar theme. Play,
     * pause, prev, next, the title and both times get primaryColor; shuffle and repeat get
     * iconColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        iconColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // Views are looked up each time, so calling this before the controls exist simply colors
        // nothing.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, there is a playlist, the index is valid, the
     * track is not a live stream, and for ringtones the device has a phone radio. Each failure
     * shows a long toast. The work itself goes to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(Audio505714.this, toastText, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(Audio505714.this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio505714.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio505714.this, SetRingtoneService.class);
                        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio505714.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio505714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // update display of total time
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter rather than
     * the playlist. With no item or no service nothing is sent, although the index has already
     * moved. Clearing titleView makes refreshPlaybackUi take the service's now-playing text. If
     * the service is unbound, binding with the same Intent lets onServiceConnected redraw;
     * otherwise the controls redraw now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? playlistAdapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent launchIntent = new Intent(audioService.getPlayAction(), null, Audio505714.this, audioService.getClass());
            launchIntent.putExtra("com.galviLin.extra.TRACK_INDEX", index);
            startService(launchIntent);
            titleView = null;  // force title refresh
            if (serviceBound == false) {
                // start the audio service and bind to it
                serviceBinding = true;
                bindService(launchIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // update display of current time
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
          return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display labels and throws IllegalArgumentException
     * for any other value, so callers must pass only ringtone, notification or alarm.
     */
    private String getTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResId);
    }

    /**
     * statusText is updated before the view check, so the text is saved and restored even when the
     * title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell with the path, the current modes and this class name, and
     * parks it in the manager through setCurrentPlaylist. It then sends EXPAND with the resource
     * ids of the four track arrays, the file name and SAVE_AFTER_EXPANDING. The spinner started
     * here stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent startServiceIntent = new Intent("com.galviLin.Audio505714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505714_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = FOLDER_NAME + "/playlist_1";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // the playlist manager holds the list for its worker instead of passing it in the Intent
        Audio505714_PlaylistManager.setCurrentPlaylist(builder.build());
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505714_track_files);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505714_track_titles);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505714_track_descriptions);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505714_track_types);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startServiceIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both item listeners.
     * Afterwards it only swaps in the current playlist, then restores the saved scroll position.
     * Deferred playback comes next: autoPlayIndex before refreshPending. It starts only when the
     * service is stopped, or paused on a different playlist, so active playback is not
     * interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio505714.this,
                    Audio505714.this,
                    Audio505714.this,
                    playlist,
                    R.layout.audio_list_row_audio505714
            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // handle options saved before list was recalled
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // autoPlayIndex is consumed even when playback is not started, so it cannot fire
                // later.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (refreshPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameAsServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat settings. It is separate from the
     * per-activity preferences that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galviLin.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF as a default whenever preferences are available. So the
        // playlist and service fallbacks below apply only if getSharedPreferences gives null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the stored value or its SEQUENTIAL default wins whenever
        // preferences exist.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // === shared preferences ===

    private Playlist.RepeatMode loadRepeatMode() {
        // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name.
        // setRepeatMode stores mode.name(), which keeps the two in step.
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same scheme under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        // restore place in list
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). It also
     * stores the playlist's player state and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            // remember place in list
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * The gate for most UI updates. It is false with no service or no playlist, and when the
     * service plays a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the system decides whether this app may modify settings. Earlier versions count
     * as granted, so the settings detour is skipped there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(Audio505714.this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Treats a missing TelephonyManager as a phone. Only PHONE_TYPE_NONE, which devices without a
     * phone radio report, counts as non-cellular.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted, writable state counts; MEDIA_MOUNTED_READ_ONLY and every other state
     * return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // starts the spinner, or remembers to start it once the refresh action exists
    private void startRefreshSpinner() {
        // The pending flag is saved across recreation and checked in onCreateOptionsMenu, which
        // calls back here once refreshMenuItem is set.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    // stops the spinner
    private void stopRefreshSpinner() {
        // Collapsing is skipped when there is no menu item, but the pending request is cleared
        // either way, so a later menu build does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Fetches the seek bar again each time because onStop drops it. With no service, or another
     * playlist playing, the controls reset to 0:00, "no track", a steady time and the play button,
     * and the method returns before the seek listener is installed. Otherwise a prepared player
     * sets the bar's maximum to the duration, the position, the total time and, if none is shown
     * yet, the title. While playing, it starts the progress updater.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            // Before the player is prepared the bar stays at 0, and the times and title are left
            // as they are.
            if (!audioService.isPrepared()) {
                seekBar.setProgress(0);
            } else {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service text replaces the title only when none is set or it still shows
                // no_track, so an error line set by a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String positionText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(positionText);
                int total = audioService.getDuration();
                String totalText = "0:00";
                if (total != -1) {
                    totalText = TimeFormat.format(total);
                }
                setTotalTimeText(totalText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            // Only user drags act. They seek the service when it plays this playlist and, with any
            // service bound, update the time text, so a drag while another list plays moves only
            // the local display.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                    if (isUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            updatePlayPauseButtons(audioService.isPlaying());
        } // seekBar
    }

    /**
     * The playlist is parked in the manager before the SAVE Intent is sent, because the Intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent startServiceIntent = new Intent("com.galviLin.Audio505714.PlaylistManager.action.SAVE", null, this, Audio505714_PlaylistManager.class);
        startServiceIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio505714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startServiceIntent);
    }

    /**
     * Stops blinking and leaves the time visible; used for the stopped, preparing and playing
     * states. Nothing happens until the time view has been looked up by setCurrentTimeText.
     */
    private void startTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer; used when playback of this playlist is paused.
     */
    private void pauseTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored before playTrack can move the playlist.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id selects the action and the item id carries the track index, which
        // onContextItemSelected reads back. Track info needs an existing item, and the ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505714_activity_title);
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
        return NAVIGATION_HELPER.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestSettingsPermission. If the grant is now present and a
        // request is still pending, the storage permission step resumes; otherwise the pending
        // request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the play action for the playlist's current index, or 0 without a playlist. Prev
     * and next go to the service only while it plays this playlist; otherwise they just move the
     * local index and redraw the list. Shuffle toggles between its two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startAudioService = new Intent(audioService.getPlayAction(), null, Audio505714.this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    startAudioService.putExtra("com.galviLin.extra.TRACK_INDEX", currentIndex);
                    startAudioService.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                    startService(startAudioService);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseAudioService = new Intent(audioService.getPauseAction(), null, Audio505714.this, audioService.getClass());
                    startService(pauseAudioService);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopAudioService = new Intent(audioService.getStopAction(), null, Audio505714.this, audioService.getClass());
                    startService(stopAudioService);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevAudioService = new Intent(audioService.getPrevAction(), null, Audio505714.this, audioService.getClass());
                    startService(prevAudioService);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio505714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextAudioService = new Intent(audioService.getNextAction(), null, Audio505714.this, audioService.getClass());
                    startService(nextAudioService);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio505714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // getShuffleMode prefers the stored mode, so the toggle starts from what the
                // indicator shows even after a restart.
                Playlist.ShuffleMode mode = getShuffleMode();
                String message = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (viewId == R.id.indicator_repeat) {
                String message;
                Playlist.RepeatMode mode = getRepeatMode();
                // For example, OFF becomes ONE_TRACK with the repeating_current_song message, and
                // ALL_TRACKS wraps back to OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built. -1 and unknown groups go to
        // the superclass, and every group handled below returns true.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one flow. Without write-settings
                // permission the settings screen comes first, and the storage permission follows
                // through requestStoragePermissionAndSet.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // An item with neither title nor URI falls back to the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio505714.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio505714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Download and play: applies to downloadable tracks that are not live streams. A
                // play Intent for the track carries the playlist id, the manager prefix and any
                // title. It is wrapped in a PendingIntent and handed to the cache service, either
                // directly or through a DOWNLOAD Intent with AUTOPLAY set.
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from UniqueIds, so the
                            // system does not merge PendingIntents whose Intents are otherwise
                            // equal.
                            int id = UniqueIds.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galviLin.audio.action.PLAY", null, Audio505714.this, AudioService.class);
                            playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.galviLin.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.galviLin.extra.PLAYLIST_MANAGER_PREFIX", Audio505714_PlaylistManager.getPrefix());
                            if (title != null && !(title.isEmpty())) {
                                playIntent.putExtra("com.galviLin.extra.TITLE", title);
                            }
                            // The manager's load Intent for PLAYLIST_FILENAME travels inside the
                            // play Intent as a second PendingIntent with its own request code.
                            Intent loadIntent = Audio505714_PlaylistManager.createLoadIntent(Audio505714.this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.galviLin.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio505714.this, UniqueIds.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio505714.this, id, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.galviLin.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.galviLin.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio505714.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queue download: without a bound cache service, the request goes through a
                // DOWNLOAD Intent with AUTOPLAY false.
                case 12:
                    // queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent startIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.galviLin.extra.AUTOPLAY", false);
                                startService(startIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, so this menu cannot affect a different list.
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseAudioService = new Intent(audioService.getPauseAction(), null, Audio505714.this, audioService.getClass());
                            startService(pauseAudioService);
                        }
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopAudioService = new Intent(audioService.getStopAction(), null, Audio505714.this, audioService.getClass());
                            startService(stopAudioService);
                        }
                    }
                    break;

                // Rewind seeks to 0 when the row is the playing track and resets the cache's saved
                // progress for the row's URL. With a bound cache service that reset happens for
                // any row. The list is redrawn only when something changed.
                case 18:
                    // rewind
                    boolean modified = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUrl(position), 0);
                            }
                            modified = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUrl(position), 0);
                                modified = true;
                            }
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete falls back to a DELETE Intent when the cache service is not bound.
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent startIntent = new Intent("com.galviLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.galviLin.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            } else {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the controls, the list and the theme, restores the dialog, spinner and title state,
     * reads the launch autoplay extra, and then chooses the playlist source. When the manager is
     * idle, an expandable playlist is loaded asynchronously, while a fixed one is built from
     * resources and shown at once. When the manager is busy, no second request is sent and the
     * list is left to its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505714_activity_title);
        // The control bar comes from a ViewStub, so the buttons looked up below exist only after
        // this inflation.
        ViewStub popupControls = (ViewStub) findViewById(R.id.music_controls);
        if (popupControls != null) {
            popupControls.setLayoutResource(R.layout.music_controls);
            popupControls.setInflatedId(View.NO_ID);
            View popupView = popupControls.inflate();
            if (popupView == null) {
                popupControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks throughout, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == 0xffffffff) {
            themeColor = ColorUtils.getColorTheme(this);
        }

        // set when track info was showing or being fetched
        boolean restoringTrackInfo = false;

        // Track info counts as being restored when the dialog was open or a fetch was in progress.
        // In either case the playlist load below passes a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_SPINNER);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }  // savedInstanceState != null

        Intent intent = getIntent();

        if (intent != null) {
            // Read here and consumed later by whichever of onServiceConnected and refreshList sees
            // both the playlist and the service.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        if (!Audio505714_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505714_track_types, R.array.Audio505714_track_files);
            // Expandable playlists come from the manager and the refresh action is offered. On a
            // normal launch the load's maximum age is 86400000 ms, which is 24 hours.
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // only expire playlist when launching normally
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four arrays with the stored
                // modes, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = FOLDER_NAME + "/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio505714_track_files, R.array.Audio505714_track_titles,
                        R.array.Audio505714_track_descriptions, R.array.Audio505714_track_types
                );
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh launch while the manager is busy, the expandable flag is computed here;
            // after recreation it was already restored from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio505714_track_types, R.array.Audio505714_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the spinner, which its PLAYLIST_EXPANDED or
            // error broadcast stops.
            if (Audio505714_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // volume buttons control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColorTheme(-1);
    }

    /**
     * Builds each managed dialog once; its contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // build and return the track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops refilling
                // the dialog and the saved state no longer marks it open.
                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling interrupts the running fetch and removes the dialog,
                                // so the next showDialog builds a fresh one. With no task running,
                                // the cancel leaves the fields as they are.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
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
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured only when it is needed, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; onStop has already released the
     * binding.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items set doSuper to false, so the superclass is skipped. The shuffle items leave it
     * true, so the superclass sees them too. Repeat items need a playlist; without one they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean doSuper = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio505714.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doSuper = false;
                break;

            // Saves the scroll position first, so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                doSuper = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    doSuper = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    doSuper = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    doSuper = false;
                }
                break;

            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, plus the current item's
                // shareable URI, while the player is prepared. Next comes the playlist's current
                // item through buildNowPlayingText, and last the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                doSuper = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioService = new Intent(audioService.getStopAction(), null, Audio505714.this, audioService.getClass());
                    startService(stopAudioService);
                }
                doSuper = false;
                break;

            default:
                break;
        }
        return (!doSuper) || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Runs before each show. The track info case copies the stored strings into the dialog, hiding
     * a heading, its rule line and its text together when the string is empty. The progress case
     * starts the fetch that fits the track: stream info for live streams, asset metadata for
     * bundled files and stream metadata otherwise. Each fetch uses a listener built for this
     * activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Contents are filled only while showingTrackInfo is set, so a dialog closed
                // through OK or cancel is not refilled.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            String trackTitle = null;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackTitle = trackInfoTitle;
                            } else {
                                trackTitle = getString(R.string.track_has_no_title);
                            }
                            title.setText(trackTitle);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a post, after layout has
                                // measured the restored text.
                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    // A live stream is fetched only when its URI differs from lastHtml; otherwise
                    // the empty result shows just the title and description.
                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            Audio505714StreamInfoListener streamInfoListener = new Audio505714StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;

                        Audio505714TrackDetailsListener metadataListener = new Audio505714TrackDetailsListener(this, item);

                        // Bundled files are opened from assets under the playlist folder: folder
                        // "Audio505714/playlist_1" and URI "a.mp3" give
                        // "Audio505714/playlist_1/a.mp3". With a null or empty folder, the URI
                        // itself is the path.
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : FOLDER_NAME + "/playlist_1";
                                String filePath = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the track is shown as untagged instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio505714ShowUntaggedTrackInfo(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, a track-info-unavailable message is posted instead.
                    if (handler != null) {
                        handler.post(new Audio505714TrackInfoUnavailable(this));
                    }
                }
                break;

        }
    }

    /**
     * Before each menu display, checks the submenu entries that match the current shuffle and
     * repeat modes. Repeat selects the off entry for OFF and for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeMenu = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenu = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeMenu = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem modeMenu = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeMenu = repeatSubMenu.findItem(menuId);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionAndSet; on a grant, the sound is set
     * for pendingItemIndex. The pending state is cleared whatever the outcome, including for codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to this screen resets the ad loader and reloads
     * according to the manager's last status. EXPANDED expands again from resources, SAVED reloads
     * the file with the 24-hour maximum age, and any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio505714_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Flags that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The dialog's scroll offset is read live from its view while the dialog is showing; otherwise
     * no offset is written and onCreate reads 0. The other fields are written as they are, nulls
     * included, except gettingTrackInfoItem, which is written only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_SPINNER, startProgressWhenActionReady);
        savedInstanceState.putBoolean(NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }
    
    /**
     * Binds to AudioService with a START Intent unless a bind is already held or pending. It
     * registers the three local receivers, each only once thanks to the null checks that onStop
     * resets, and then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // not bound and no pending bind request: start the audio service
            serviceBinding = true;
            Intent startAudioService = new Intent("com.galviLin.audio.action.START", null, Audio505714.this, AudioService.class);
            startAudioService.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
            bindService(startAudioService, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galviLin.broadcast.STATE_CHANGED");
            filter.addAction("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galviLin.broadcast.POSITION_CHANGED");
            filter.addAction("com.galviLin.broadcast.TRACK_CHANGED");
            filter.addAction("com.galviLin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galviLin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galviLin.Audio505714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && Audio505714_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that is still in progress, so both flags reset
            // together.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so refreshPlaybackUi and setTrackTitle look them up again on
        // return.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
    
    /**
     * A primary color of -1 leaves the control bar as it is. The secondary color always goes to
     * applyColorTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galviLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galviLin.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the new playlist with the current
     * modes, sync it into the service and redraw the list and indicators. They hand the list to
     * the service only when it has none or was playing the previous list. NOT_LOADED falls back to
     * expansion, and an ERROR broadcast with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needSetPlaylist = true;
            if ("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced. && binds tighter than
                // ||, so a service without a list still receives the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needSetPlaylist = false;
                }
                // Modes are read before the list is replaced, because getRepeatMode and
                // getShuffleMode may fall back to the playlist itself.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio505714_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through savePlaylist, carrying the modes
                    // just applied.
                    savePlaylist();
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseTimeBlink();
                    }
                }
                return;
            }
            if ("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist file has been saved, so expand the playlist
                expandPlaylist();
                return;
            }
            // Unlike the load branch, there is no save or controls redraw here; the EXPAND request
            // built by expandPlaylist already asks the manager to save.
            if ("com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio505714_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED is ignored.
            if (!"com.galviLin.Audio505714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galviLin.Audio505714.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galviLin.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays a different playlist, so that
            // playback does not change these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as an enum name and is converted with valueOf. After any state
            // change the list is redrawn, so the rows reflect it.
            if ("com.galviLin.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galviLin.extra.STATE");
                intent.getIntExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and time, shows play, stops the blinking, and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the upcoming track's text and the pause button before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused blinks the current time; Playing redraws everything and restarts the
                    // progress updater through refreshPlaybackUi.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseTimeBlink();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galviLin.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galviLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field, which is reached as Audio505714.this.statusText.
                // Empty text becomes no_track. Text that arrives after a stop blanks the title
                // instead, unless the title already reads no_track.
                String statusText = intent.getStringExtra("com.galviLin.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio505714.this.statusText != null
                            && !Audio505714.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.galviLin.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.galviLin.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galviLin.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles, in the background, the cache entry of every playlist item with the files on disk
     * and, when the service is known, with what it is playing. doInBackground returns whether any
     * entry changed, so onPostExecute can redraw the list. With a service, stale PLAYING or
     * STREAMING marks become STOPPED, queued items download when auto download is on, and the
     * current item is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio505714 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkPrefs.isOfflineCacheEnabled();
                boolean downloadEnabled = NetworkPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is the placeholder
                    // from AudioItem.empty().
                    AudioItem currentItem = (playingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            // A complete entry whose file is gone, or any complete entry while the
                            // offline cache is disabled, loses its complete mark.
                            if (item.complete) {
                                boolean stillFound = cacheEnabled && activity.isCachedFileFound(item.fileName);
                                if (!stillFound) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry becomes complete if its file exists and the
                                // cache is enabled, and otherwise returns to NONE; both count as a
                                // change.
                                boolean stillFound = cacheEnabled && activity.isCachedFileFound(item.fileName);
                                if (stillFound) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Only the service's current item of this playlist may stay marked
                                // as playing or streaming.
                                if (!playingList || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (playingList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // status and does not count as a change.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only completion is reconciled; playback marks and queued
                    // downloads are left alone.
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.complete) {
                                boolean stillFound = cacheEnabled && activity.isCachedFileFound(item.fileName);
                                if (stillFound) {
                                    continue;
                                } else {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stillFound = cacheEnabled && activity.isCachedFileFound(item.fileName);
                                if (stillFound) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, such as the one onStop cancels, skips the redraw.
            if (isCancelled()) {
                return;
            }
            if (result == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
