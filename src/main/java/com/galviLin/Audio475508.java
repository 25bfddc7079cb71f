/*
 * Runs an audio playlist screen: it builds the playlist from resource arrays or asks a
 * playlist-manager service to load or expand it, shows it in a RecyclerView, and binds to
 * AudioService to drive playback. The screen takes part in playback only when the service's
 * playlist is the same as this screen's currentPlaylist (isCurrentPlaylistPlaying), and it then
 * mirrors the service's state in the seek bar, time labels, title, play/pause buttons and
 * shuffle/repeat indicators. onStart binds the service and registers three local broadcast
 * receivers, and onStop undoes both, so while stopped updates are missed and onStart
 * resynchronises through updateSeekBar. Shuffle and repeat choices are kept in shared preferences
 * and pushed to both the playlist and the service. A long-press menu routes ringtone, share,
 * track-info and download actions through permission checks, dialogs and background tasks that
 * report back on the main thread.
 */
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
 * Serves as click listener for the transport and indicator buttons and as item click and
 * context-menu listener for the PlaylistAdapter rows, so all list and button input lands in
 * methods of this class.
 */
public class Audio475508 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * URL of the last live stream whose info request ended with error code -3 or -1; isNewBadHtml
     * compares against it so the info dialog skips a new StreamInfoTask for that URL, and the
     * value is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is meant to be open; cleared by its OK button or
     * cancel, saved across recreation, and in onCreate it switches the playlist load to a max age
     * of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; null until it is built or loaded, so most callers null-check it,
     * and playback is linked to it only when the service's playlist passes isSamePlaylist against
     * it.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils.getColorTheme, and share texts
     * pass it to ColorUtils.getAppName.
     */
    int themeColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so it can be saved
     * in instance state and compared with the no_track string before the title is replaced.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; a disconnect leaves it in place, so
     * most callers also check serviceBound or isCurrentPlaylistPlaying before relying on it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Resolves the repeat mode: saved preference first, then the playlist, then the service, then
     * OFF. getSavedRepeatMode falls back to "OFF" when nothing is stored, so the later branches
     * are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Same resolution order as getRepeatMode for shuffle: the stored preference defaults to
     * SEQUENTIAL, so the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }
    /**
     * Chooses icon and tint for the repeat indicator: OFF shows the plain repeat icon in the
     * secondary color, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the
     * primary color. If the layout has no such view nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                // Any other enum constant gets the plain icon in the secondary color and returns
                // before the shared tint below.
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // SRC_IN keeps the drawable's shape and alpha and replaces its color with the chosen
            // tint.
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a repeat mode to service and playlist (each when present), redraws the indicator and
     * stores the mode's name under REPEAT_MODE so getRepeatMode returns it on the next read.
     * commit writes synchronously. A null or empty message changes the mode silently, as the
     * options-menu callers do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Builds share text from a track: the title followed by a bracket of whichever of album,
     * artist and year are non-empty, joined by ", ". Example: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)". A shareable URI is appended after a space; with no title
     * the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Only items whose hasShareableUri is true add their URI, and only in the titled
                // branch.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        // Wraps the text in the listening_to format string; an empty result stays empty so callers
        // can substitute the app name instead.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }
    /**
     * SEQUENTIAL resets the shuffle icon and uses the secondary color; SHUFFLE keeps the current
     * drawable and only switches to the primary color; other values reset the icon in the
     * secondary color and return early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, reshuffling each
     * when switching to SHUFFLE, then redraws the indicator and saves the mode name under
     * PLAYLIST_MODE. A message is toasted only when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled here only when there is no screen playlist
                // or isIdentical reports the two differ, so a playlist already shuffled above is
                // not shuffled a second time when the check treats them as one.
                if (currentPlaylist == null || !servicePlaylist.isIdentical(currentPlaylist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Background color reported by onToolbarSwatchReady and used for the music-controls strip.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the time and title texts; replaced in applyThemeColors.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators, derived from primaryColor in applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true once the connection callback runs; bindRequested turns true when
     * bindService is called. onStop unbinds when either is set, so a bind still pending is
     * released too, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Connection to AudioService; each successful bind ends up here, after which the screen
     * reconciles its playlist with the service's and runs any track that was queued to play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference; the result may be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service on this screen's playlist makes the time label blink, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist receives the screen's playlist without
                // autoplay, so the service knows the list before the user presses play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter a = (PlaylistAdapter) Audio475508.this.recyclerView.getAdapter();
                    if (a != null)
                        a.setPlaylist(servicePlaylist);
                }
                // A track index from the launching intent wins over playFirstPending; both are
                // consumed here so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn after the service is known, since getShuffleMode and
            // getRepeatMode may fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private PlaylistSnapshot playlistSnapshot;
    /**
     * Connection to AudioCacheService; on connect it switches the cache to "audio_cache.dat" and
     * asks it to merge the screen-specific file, and on disconnect drops the cache flag and the
     * playlist snapshot.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestMerge("Audio475508_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSnapshot = null;
        }
    };
    /**
     * Toggles the current-time label between visible and invisible on each tick, used while
     * playback is paused; stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * background callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Task fetching track details for the info dialog; held so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Track whose info is being fetched; set before showDialog(3) because onPrepareDialog reads it
     * to start the fetch, and saved in instance state so recreation knows a fetch was underway.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Contents of the track info dialog (id 2), filled by showTrackInfo or onTrackDetails,
     * rendered in onPrepareDialog and saved in instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True when the track arrays need expanding by the playlist manager; then the playlist is
     * loaded or expanded through that service and saved in onStop, otherwise onCreate builds it in
     * place.
     */
    private boolean playlistExpandable;
    private static boolean firstLaunch = true;
    private boolean retainingConfig;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * a spinner request made before the menu existed so onCreateOptionsMenu can honour it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Track index passed in the launching intent as "AutoPlayTrack"; -1 means none, and
     * refreshList or onServiceConnected resets it after use.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;
    private int lastRotation = -1;
    /**
     * Progress loop: reads the service position, moves the seek bar and time label, and reposts
     * itself one second later only while the service reports playing, so a pause ends the loop
     * until updateSeekBar restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    // A position of -1 goes to setProgress, which clamps it into the bar's range,
                    // while the label shows 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position of a pending ringtone
     * request, carried across dialogs, the system settings screen and the permission prompt; -1
     * means nothing pending, and each flow resets both when it ends.
     */
    private int permissionType = -1;
    private int permissionPosition = -1;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Ensures external-storage write permission before setting a sound. Without it, either a
     * rationale dialog or the system prompt is shown; the request code is the sound type, so
     * onRequestPermissionsResult maps it back. With permission granted, it calls setRingtone at
     * once, e.g. type 2 and position 5 give setRingtone(5, TYPE_NOTIFICATION).
     */
    private void saveAudioWithPermission(int type, int position) {
        permissionType = type;
        permissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionType equals the type passed in, so this prompt uses
                                // the same request code as the direct request below.
                                ActivityCompat.requestPermissions(Audio475508.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Types outside 1 to 3 do nothing, yet the pending state is still cleared below.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionType = -1;
            permissionPosition = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.galviLin.Audio475508.PlaylistManager.action.LOAD", null, this, Audio475508_PlaylistManager.class);
        loadIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio475508_playlist.json");
        loadIntent.putExtra("com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Hands a live-stream info result to the dialog. The fields are cleared at once, while dialog
     * work is posted to the main thread: the progress dialog (3) is removed, the title and stream
     * statistics are filled, and the info dialog (2) is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The result is compared with DownloadResult.empty() using !=, an identity
                    // check; the else branch shows only the item's title with no statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        String line = System.getProperty("line.separator");
                        String title = item.title;
                        if (result.getSongTitle().length() > 0) {
                            // The stream's current song is placed under the track title after a
                            // blank line, built from two platform line separators.
                            title += line + line + result.getSongTitle();
                        }
                        trackInfoTitle = title;

                        // A non-zero status selects the online text; the following lines add
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += line + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += line + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += line + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument; back or
     * tapping outside goes to cancelListener, which the callers use to clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * A true argument shows pause and hides play, but only when the service's playlist is this
     * screen's; otherwise play is shown. Buttons are looked up once and cached.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean set = visible && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (set)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (set)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * True for a non-null URL that differs from the last one recorded as failing; null gives
     * false.
     */
    private boolean isNewBadHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }
    /**
     * Stores the pending sound request and explains the need for system-settings access; OK opens
     * the platform's write-settings screen for this package with request code 50, and
     * onActivityResult resumes the request if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionType = type;
        permissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionsIntent.setData(Uri.parse("package:com.galviLin"));
                        startActivityForResult(permissionsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionPosition = -1;
            }
        });
    }
    private Toast toast = null;

    /**
     * Reuses one Toast instance and updates its text on each call; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio475508.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Recomputes theme tints and repaints the controls. -1 means derive primary from the toolbar
     * theme; if that theme attribute is missing, primaryColor keeps its prior value.
     * secondaryColor starts as primary and is replaced by ThemeUtils.getSecondaryColor when the
     * toolbar theme exists.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        }
        else
            primaryColor = swatchColor;
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView ibPlay = (ImageView) findViewById(R.id.play);
        if (ibPlay != null)
            ibPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ibPause = (ImageView) findViewById(R.id.pause);
        if (ibPause != null)
            ibPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null)
            tvTitle.setTextColor(primaryColor);
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null)
            tvTime.setTextColor(primaryColor);
        ImageView ibPrev = (ImageView) findViewById(R.id.prev);
        if (ibPrev != null)
            ibPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ibNext = (ImageView) findViewById(R.id.next);
        if (ibNext != null)
            ibNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ibShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null)
            ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ibRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null)
            ibRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null)
            tvTotalTime.setTextColor(primaryColor);
    }
    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, playlist folder and type; results come back as broadcasts to SetRingtoneReceiver.
     * It first requires mounted external storage, a playlist and a valid index, and refuses live
     * streams with a toast.
     */
    private void setRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(track))
                    item = currentPlaylist.getItem(track);
                if (item != null) {
                    String warning;
                    if (item.trackType.isLiveStream()) {
                        warning = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio475508.this, warning, Toast.LENGTH_LONG).show();
                    } else if (isOnCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        setRingtoneIntent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        warning = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio475508.this, warning, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(Audio475508.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio475508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String warning = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio475508.this, warning, Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    /**
     * Starts a track through the service: moves the playlist cursor, reads the item at that
     * adapter position, gives the service the whole playlist and sends its play action with the
     * index. Without an item or a service nothing is sent, though the cursor has already moved.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null)
            item = (AudioItem) a.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio475508.this, audioService.getClass());
            playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updateSeekBar re-read the now-playing text from
            // the service.
            titleView = null;
            if (serviceBound)
                updateSeekBar();
            else {
                // When not bound yet, binding with the play intent lets onServiceConnected refresh
                // the views once the service is available.
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475508_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    /**
     * Yields "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }
    /**
     * Stores the text before touching the view so statusText stays current even when the title
     * view has not been inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file. A playlist carrying the path, current modes and this activity's class name
     * is published through the static setter first, so the service can read it. The refresh
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent explicitIntent = new Intent("com.galviLin.Audio475508.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475508_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio475508/playlist_2";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Audio475508_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        explicitIntent.putExtra("com.galviLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475508_track_files);
        explicitIntent.putExtra("com.galviLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475508_track_titles);
        explicitIntent.putExtra("com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475508_track_descriptions);
        explicitIntent.putExtra("com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475508_track_types);
        explicitIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio475508_playlist.json");
        explicitIntent.putExtra("com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(explicitIntent);
        showRefreshAction();
    }
    /**
     * Binds currentPlaylist to the list, creating the adapter on first use, restores the saved
     * scroll position, then consumes any pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio475508));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistBound = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist. Example:
                // relaunched with AutoPlayTrack 2 while paused on this same playlist, nothing
                // restarts and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistBound)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no autoplay index and no play-first request there is nothing to start.
                if (!playFirstPending)
                    return;
                boolean playlistBound = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistBound))
                    playTrack(0);
            }
            playFirstPending = false;
        }
    }
    /**
     * App-wide preferences file holding the shuffle and repeat modes; the list position uses the
     * separate activity-scoped getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galviLin.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE with "OFF" as default; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final String saved = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(saved);
        }

        return result;
    }
    /**
     * Reads PLAYLIST_MODE with "SEQUENTIAL" as default; valueOf throws on an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final String saved = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(saved);
        }

        return result;
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }
    /**
     * Fills the long-press menu: the item id is the row position, so onContextItemSelected can
     * recover the track, and the group id picks the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share). An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs isOnCellular as well, matching the check in setRingtone.
        if (allowRingtone && isOnCellular())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (allowNotification)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (allowAlarm)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Saves the first fully visible row (0 if no row is fully visible), plus the playlist's player
     * state and current index, to the activity-scoped preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        String state = currentPlaylist.playerState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True whenever the service holds this screen's playlist, whether that playlist is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Below API 23 (M) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }
    /**
     * Decided by the device's phone type, not the active network: true when no TelephonyManager is
     * available or the phone type is anything other than NONE.
     */
    private boolean isOnCellular() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can expand it once refreshItem is set.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    /**
     * Collapses the refresh spinner and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }
    /**
     * Resyncs the seek bar, time labels, title and buttons with the service. The seek bar is
     * looked up on each call because onStop clears it. When the service holds this playlist and is
     * prepared, it sets the duration as max, the position and labels, and restarts the progress
     * loop if playing; otherwise everything is reset to the idle "no track" state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The service's now-playing text replaces the title only when no title is
                    // cached or the title shows no_track, so an error message set earlier is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    timeText = "0:00";
                    totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        timeText = TimeFormat.format(totalTime);
                    setTotalTime(timeText);
                    // Restarts the one-second progress loop, which stops itself once playback is
                    // no longer running.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the progress loop's own setProgress calls do
                        // not feed back into the service; the seek happens only while this
                        // playlist is the service's.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                // The idle state also stops blinking and redraws the list so no row keeps a
                // playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }
    /**
     * Publishes currentPlaylist through the static setter before starting the save, because the
     * manager service reads the playlist from there; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galviLin.Audio475508.PlaylistManager.action.SAVE", null, this, Audio475508_PlaylistManager.class);
        saveIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio475508_playlist.json");
        Audio475508_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }
    /**
     * Does nothing when the time view has not been looked up yet.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Return from the write-settings screen started in requestWriteSettingsPermission: a
            // granted access resumes the stored request through the storage-permission step,
            // otherwise the pending request is cleared.
            case 50:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionPosition != -1)
                        saveAudioWithPermission(permissionType, permissionPosition);
                } else {
                    permissionType = -1;
                    permissionPosition = -1;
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
     * Routes transport and indicator taps. Play gives the service the playlist and plays its
     * current index; pause and stop send service actions; prev and next go through the service
     * when it holds this playlist, otherwise they move the local cursor and redraw the list.
     * Shuffle toggles and repeat cycles modes.
     */
    @Override
    public void onClick(View v) {
        Intent svcIntent = null;
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    svcIntent = new Intent(audioService.getPlayAction(), null, Audio475508.this, audioService.getClass());
                    // The service starts at the playlist's current index, or 0 when there is no
                    // playlist.
                    svcIntent.putExtra("com.galviLin.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    svcIntent = new Intent(audioService.getPauseAction(), null, Audio475508.this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    svcIntent = new Intent(audioService.getStopAction(), null, Audio475508.this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if (buttonId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    svcIntent = new Intent(audioService.getPrevAction(), null, Audio475508.this, audioService.getClass());
                    startService(svcIntent);
                }
                else {
                    if (currentPlaylist != null) {
                        // Without service involvement only the highlighted row changes; nothing
                        // starts playing.
                        currentPlaylist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio475508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    svcIntent = new Intent(audioService.getNextAction(), null, Audio475508.this, audioService.getClass());
                    startService(svcIntent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio475508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }
    /**
     * Runs long-press actions, with the item id as track position and the group id as action.
     * Sound types go through the write-settings check and then the storage permission; 6 opens the
     * info progress dialog; 4 shares; 11, 12, 13 and 19 download, cancel or delete through the
     * cache; 14 and 15 play; 16, 17 and 18 pause, stop or rewind the service's current track.
     * Unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings())
                            saveAudioWithPermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings())
                            saveAudioWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings())
                            saveAudioWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null) {
                            // onPrepareDialog for id 3 reads this item to start the fetch, so it
                            // must be set before showDialog.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        String nowPlayingText = "";
                        Intent shareIntent;
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(id);
                            if (selectedItem != null)
                                nowPlayingText = buildNowPlayingText(selectedItem);
                            else {
                                Toast.makeText(Audio475508.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        else {
                            Toast.makeText(Audio475508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A track yielding no text shares the app name inside the listening_to
                        // format instead.
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                        startActivity(shareIntent);
                    }
                    break;
                case 11:
                    // Download the track and start playing it once the download is ready
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            // A fresh request code per download keeps each PendingIntent distinct,
                            // since PendingIntents with the same code and matching intent are
                            // otherwise reused.
                            int requestCode = UniqueIds.next();
                            Playlist playlist = currentPlaylist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.galviLin.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.galviLin.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.galviLin.extra.PLAYLIST_MANAGER_PREFIX", Audio475508_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.galviLin.extra.TITLE", title);
                            // A PendingIntent for loading this screen's playlist file travels
                            // inside the play intent, so whatever handles the play request can
                            // trigger that load.
                            Intent loadIntent = Audio475508_PlaylistManager.createLoadIntent(this, "Audio475508_playlist.json");
                            playIntent.putExtra("com.galviLin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as an intent that starts the cache service, with
                                // autoplay on and the play PendingIntent attached.
                                if (cacheService != null)
                                    cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent cacheIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galviLin.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.galviLin.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galviLin.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Both groups start the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        // Downloads without autoplay, and only for downloadable items that are not
                        // live streams.
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.trackType.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galviLin.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.galviLin.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                else
                                    cacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        // Acts only on the row that is the service's current track in this
                        // playlist; other rows are ignored.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, Audio475508.this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio475508.this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        // The current track is sought to 0 and its cached progress reset; for
                        // other rows only the cached progress is reset, which needs a bound cache
                        // service. The list is redrawn when either happened.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.updateProgress(currentPlaylist.getItemUrl(id), 0);
                            update = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.updateProgress(currentPlaylist.getItemUrl(id), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                                a.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null) {
                            // Deletion goes straight to a bound cache service, otherwise through a
                            // DELETE intent carrying the track URI.
                            if (cacheService == null) {
                                Intent svcIntent = new Intent("com.galviLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.galviLin.extra.FROM_URI", selectedItem.uri);
                                startService(svcIntent);
                            }
                            else
                                cacheService.deleteDownload(selectedItem.uri);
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
    /**
     * Sets up the screen and chooses the playlist source. It wires the buttons and list, restores
     * dialog and title state, and reads a requested autoplay track. If the manager is idle, an
     * expandable playlist is loaded from its saved JSON while a fixed one is built from the
     * resource arrays and shown at once. If the manager is busy, the result arrives later through
     * the receiver registered in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475508_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id given in its own layout file.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null)
                musicStub.setVisibility(View.GONE);
        }

        ImageButton button = null;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip a relayout of
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorUtils.getColorTheme(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at recreation counts like an open info dialog when choosing the
            // load's max age below.
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in this method asks to play the first track; only the intent's autoplay index
        // can start playback.
        playFirstPending = false;
        boolean loading = Audio475508_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475508_track_types, R.array.Audio475508_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; while track info is shown or being fetched, a max age of
                // 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio475508/playlist_2";
                // addTracks returns the builder used for the remaining settings.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio475508_track_files, R.array.Audio475508_track_titles, R.array.Audio475508_track_descriptions, R.array.Audio475508_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                currentPlaylist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh launch during loading the flags are computed here; after recreation they
            // come from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio475508_track_types, R.array.Audio475508_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner shows now or, before the menu exists, once
            // it is created.
            if (Audio475508_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initial tint from the toolbar theme; onToolbarSwatchReady may repaint with the swatch
        // color later.
        applyThemeColors(-1);

    }
    /**
     * Creates the managed dialogs. Id 3 is an indeterminate "getting track info" progress dialog
     * whose cancel stops the running task. Id 2 holds the track info layout, kept in trackInfoView
     * for onPrepareDialog; OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                ((ProgressDialog) dialog).setMessage(message);
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The cancel listener acts only while a task is running; otherwise the
                        // dialog simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Shows share as an always-visible action with its icon, or removes it; keeps the refresh item
     * only when needRefreshAction is set and honours a spinner request made before the menu
     * existed. The base call receives the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad reload targets the same container onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }
    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a running metadata fetch; the pending item is dropped
        // so later callbacks show nothing.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        // Unbinding happens in onStop; here only the reference is dropped.
        audioService = null;

        super.onDestroy();
    }
    /**
     * Handles the options menu. Repeat choices need a playlist. Refresh saves the scroll position
     * before re-expanding. Stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(Audio475508.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio475508.this, audioService.getClass());
                    startService(svcIntent);
                }
                result = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's prepared track: its now-playing text unless it
                // is no_track, plus a shareable URI; otherwise the playlist's current item goes
                // through buildNowPlayingText, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();

        // Storing the scroll position here lets restoreListPosition reapply it on the next
        // refresh.
        saveListPosition();
        retainingConfig = false;
    }
    /**
     * Fills or starts the managed dialogs each time they are shown. For id 2 it renders the title
     * (or track_has_no_title) and shows each optional section only when its text is non-empty. For
     * id 3 it launches the metadata fetch for pendingTrackInfoItem, chosen by track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together; the
                    // same pattern repeats for album, year, stream statistics and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posting defers the scroll until the dialog has been laid out,
                                // when the description has a height to scroll within.
                                scroller.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scroller.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams use StreamInfoTask unless this URL last failed, in which case
                    // the dialog opens at once with an empty result.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                final AudioItem trackItem = item;
                                @Override
                                public final void onResult(final DownloadResult result) {
                                    showTrackInfo(trackItem, result);
                                }
                                @Override
                                public final void onError(String url, int code) {
                                    // Only error codes -3 and -1 record the URL; other failures
                                    // leave lastBadHtml unchanged and the progress dialog open.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackDetailsCallback callback = new TrackDetailsCallback() {
                            final AudioItem trackItem = item;
                            @Override
                            public final void onTrackDetails(final TrackDetails details) {
                                // Runs the dialog switch directly in the callback; null details
                                // blank artist, album and year.
                                removeDialog(3);
                                infoTask = null;
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = details != null ? details.artist : "";
                                trackInfoAlbum = details != null ? details.album : "";
                                trackInfoYear = details != null ? details.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingTrackInfoItem = null;
                                showDialog(2);
                            }
                        };
                        // Assets are read from the app package through a file descriptor; other
                        // non-stream tracks go to StreamMetadataTask with their URI.
                        if (item.isAsset()) {
                            AssetMetadataTask mdTask = new AssetMetadataTask(callback);
                            infoTask = mdTask;
                            try {
                                String assetName = item.uri;
                                // Asset path example: folder "Audio475508/playlist_2" and URI
                                // "a.mp3" give "Audio475508/playlist_2/a.mp3"; an empty folder
                                // leaves the URI as is.
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : "Audio475508/playlist_2";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afDescriptor = getAssets().openFd(assetName);
                                mdTask.execute(new AssetFileDescriptor[]{ afDescriptor });
                            }
                            catch (IOException ioe) {
                                // If the asset cannot be opened, the dialog still opens with the
                                // item's own title and description.
                                ioe.printStackTrace();

                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                final AudioItem trackItem = item;
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);
                                                    trackInfoTitle = trackItem.title;
                                                    trackInfoShoutcast = "";
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = trackItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                    isNewBadHtml(trackItem.uri);
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            MetadataTask mdTask = new StreamMetadataTask(callback);
                            infoTask = mdTask;
                            mdTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // No pending item, as after a recreation that saved none, gives a toast and
                    // closes the progress dialog.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        showToast(getString(R.string.unable_to_get_track_info));
                                        removeDialog(3);
                                    }
                                });
                    }
                }
                break;
        }
    }
    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;
        int id;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(id);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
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
        // The request code is the sound type chosen in saveAudioWithPermission; the stored
        // position names the track.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handed to the base
        // class.
        permissionType = -1;
        permissionPosition = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, coming back re-syncs with the manager: an expanded state is
        // expanded again, a saved state reloaded with a one-day max age, and other states left
        // alone.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio475508_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Set just before a configuration-change retain; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is read from the live dialog now, since the view will
        // not survive recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Reads the player type, binds to AudioService unless already bound or pending, registers the
     * service, ringtone and playlist-manager receivers when absent, then resyncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 travel with the intent.
            Intent startIntent = new Intent("com.galviLin.audio.action.START", null, Audio475508.this, AudioService.class);
            startIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galviLin.broadcast.STATE_CHANGED");
            filter.addAction("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galviLin.broadcast.POSITION_CHANGED");
            filter.addAction("com.galviLin.broadcast.TRACK_CHANGED");
            filter.addAction("com.galviLin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galviLin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galviLin.Audio475508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds,
     * unregisters the receivers, drops cached views that updateSeekBar looks up again, and
     * collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio475508_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryBodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout callout = (LinearLayout) findViewById(R.id.music_controls);
            if (callout != null)
                callout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryBodyTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galviLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galviLin.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Reacts to playlist-manager results: a load or expansion adopts the stored playlist and syncs
     * it with the service, a failed load falls back to expanding, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only hand the new playlist to the service if it is bound and not playing another playlist
            boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
            if ("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Modes are read before currentPlaylist is replaced, so the user's current choice,
                // not the values stored in the file, is applied to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist stored = Audio475508_PlaylistManager.getCurrentPlaylist();
                if (stored != null) {
                    currentPlaylist = stored;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the playlist back with the modes just
                    // applied.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Beyond here only blinking remains, which matters only when the service holds
                    // this playlist and is paused.
                    if (audioService == null || !isCurrentPlaylistPlaying())
                        return;
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist stored = Audio475508_PlaylistManager.getCurrentPlaylist();
                if (stored != null) {
                    currentPlaylist = stored;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner hides even if no playlist was stored.
                hideRefreshAction();
            }
            else if ("com.galviLin.Audio475508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galviLin.Audio475508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galviLin.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors AudioService broadcasts in the controls; every broadcast is ignored while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.galviLin.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.galviLin.extra.STATE");
                intent.getIntExtra("com.galviLin.extra.PLAYER_TYPE", 0);
                // A missing state extra gives valueOf a null name, which throws
                // NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar so the duration is set and the
                        // progress loop restarts.
                        updateSeekBar();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the list so row markers follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else if ("com.galviLin.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galviLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galviLin.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while stopped is blanked
                // unless the title already shows no_track, matching the Stopped branch above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.galviLin.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galviLin.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galviLin.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If the service's playlist differs per
     * isIdentical and is not the same playlist, the service keeps its own. Otherwise the service's
     * current item is found in the new playlist, first by its old index, then by item, then by
     * URI, for example index 5 if indexOf finds it there, and the playback state is copied. A
     * service without a playlist simply receives the new one.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.checkConsistency();

                if (!currentServicePlaylist.isIdentical(currentPlaylist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentTrackIndex = currentServicePlaylist.getCurrentIndex();
                    // The old index is trusted only while it still points at the item the service
                    // is on; otherwise the search below runs.
                    if (currentTrackIndex == -1 || !AudioItem.areEqual(currentServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentTrackIndex = -1;
                    }

                    // A lookup that found nothing (-1) leaves the new playlist's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Background pass matching cache entries to the playlist. Complete entries whose file is gone
     * or whose caching is disabled become incomplete; DOWNLOADED entries become complete or reset
     * to NONE. With a service, queued entries start downloading when auto-download is on, and
     * playing states are corrected. activity must be set before execute, as it is dereferenced
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio475508 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheAllowed = NetworkPrefs.isOfflineCacheEnabled();
                boolean queueAllowed = NetworkPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playing = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands as the
                    // comparison target for matchingItem.
                    final AudioItem currentAudioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String itemCacheId = item.uri;
                            final boolean matchingItem = item.isSameAs(currentAudioItem);

                            if (activity.cacheService.hasEntry(itemCacheId)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(itemCacheId);
                                if (cacheItem.complete) {
                                    // Example: a complete entry whose file no longer exists at
                                    // getCachePath(fileName) is marked incomplete even with
                                    // caching allowed.
                                    if (!cacheAllowed || (activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.cacheService.setComplete(itemCacheId, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && (activity.cacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.cacheService.setComplete(itemCacheId, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(itemCacheId, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                if (queueAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    if (!playing || !matchingItem) {
                                        activity.cacheService.setStatus(itemCacheId, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            if (playing && matchingItem) {
                                CacheItem.CacheState newState;
                                // The current item's entry takes STREAMING or PLAYING while
                                // playing, PAUSED while paused; a stopped service leaves it
                                // unchanged via continue.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.cacheService.setStatus(itemCacheId, newState);
                                update = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only file-presence checks run; no download or
                    // playing-state changes.
                    final int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String itemCacheId = item.uri;
                            if (activity.cacheService.hasEntry(itemCacheId)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(itemCacheId);

                                if (cacheItem.complete) {
                                    if (!cacheAllowed || (activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.cacheService.setComplete(itemCacheId, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && (activity.cacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())))
                                        activity.cacheService.setComplete(itemCacheId, true);
                                    else
                                        activity.cacheService.setStatus(itemCacheId, CacheItem.CacheState.NONE);
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }

            return update;
        }
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean update = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && update && activity.recyclerView != null) {
                final RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
