/*
 * Shows one audio playlist in a RecyclerView and drives playback by sending start intents to a
 * bound AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio476679_PlaylistManager to load or expand it. The manager answers through
 * PlaylistManagerReceiver, which replaces the playlist field and hands it to the service through
 * syncServicePlaylist. onStart binds the service and registers three local receivers, and onStop
 * undoes both, so the playback fields are valid only between those calls. Context-menu actions run
 * a write-settings, then storage-permission chain into SetRingtoneService, or go to
 * AudioCacheService for downloads, and track-info dialogs 2 and 3 fetch metadata with tasks that
 * report back through showTrackInfo.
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
import android.support.v4.view.MenuItemCompat;
import android.app.AlertDialog;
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
 * The activity is its own listener for the transport buttons and for PlaylistAdapter's item clicks
 * and context menus; refreshList passes this as all three listener arguments when it builds the
 * adapter.
 */
public class Audio476679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
                                                    {

  private static boolean defaultEnabled = true;
  /**
   * A shared static helper; isParentReachable asks it whether a parent screen for the "material"
   * style can be reached.
   */
  private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  private String statusText;
  /**
   * Set only in onServiceConnected from the binder's serviceReference and cleared in onDestroy,
   * not on disconnect; the code tests it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * When this is null, the context-menu download and delete actions send start intents to
   * AudioCacheService instead, and the cancel and reset-progress actions do nothing.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so a running cache sync never outlives the visible activity.
   */
  private SyncCacheTask cacheTask;

  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details dialog 3 is fetching; saved as "GettingTrackInfo" so a recreated
   * activity can show the progress dialog again and reload.
   */
  AudioItem pendingInfoItem;
  /**
   * The running metadata task; it is cancelled when the progress dialog is cancelled and in
   * onDestroy, and showTrackInfo clears it when results arrive.
   */
  MetadataTask infoTask;
  /**
   * A live-stream URL that isNewHtml compares against; when a stream's URL equals it,
   * onPrepareDialog skips the network query and shows the info with an empty result. It is saved
   * under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays must be expanded by the playlist manager; it decides whether the
   * refresh action exists, whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;

  /**
   * Asks for track 0 to play once the playlist and the service are both ready; onServiceConnected
   * and refreshList act on it and clear it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
   * between a configuration-change retain and the next pause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu runs, and stays null when the refresh action is removed, so the
   * spin helpers test it before use.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spin request made while there was no menu item; onCreateOptionsMenu replays it, and
   * it is saved across recreation.
   */
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;

  private PlaylistSnapshot cacheStatusHandle;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet resolved; onCreate loads it from ColorUtils, and it picks the app name used
   * in fallback share text.
   */
  int colorTheme = -1;

  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyThemeColors during onCreate; the literal only matters for icons tinted before
   * that call.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again when
   * it is false.
   */
  private boolean audioServiceStarted = false;
  /**
   * Set before bindService so a second onStart does not bind again while a connection is still
   * pending; onStop unbinds when either flag is set and clears both.
   */
  private boolean bindRequested = false;
  /**
   * Feature switches: each hides its context-menu entry in onCreateItemContextMenu and makes the
   * matching action in onContextItemSelected a no-op.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Toggled on each statusBlinker tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean statusTextVisible = false;

  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
   * to -1 once played.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection for the playback service; it reconciles the activity's playlist with the one the
   * service already holds and then runs any auto-play request that waited for the service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceStarted = true;
      // The UI is refreshed first so the seek bar and buttons reflect the now-known service state
      // before any playlist changes.
      refreshPlaybackUi();
      // Resumes the blinking time label when the service is paused on this activity's own list,
      // matching what the Paused broadcast would do.
      if (audioService != null && isPlayingCurrentList() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (statusBlinker != null) {
          statusBlinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds this same playlist, the activity adopts the service's
          // object so both share one current index and state; startPosition 0 and auto-play off
          // stop the handover from restarting playback.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // An empty or missing service playlist is replaced with ours, again without auto-play,
          // so the play button has a list to act on.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the intent wins over the generic pending request; both are
        // cleared so a reconnect does not play again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons are updated last because the mode getters can fall back to the service once it
      // is connected.
      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceStarted = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // Switches the cache to its shared index file and asks for this screen's own cache file to
      // be merged into it.
      cacheService.switchTo("audio_cache.dat");
      cacheService.requestMerge("Audio476679_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheStatusHandle = null;
    }
  };

  // Builds the share text: title, optional details in parentheses, and the URL where it should be shared.
  private String buildNowPlayingText(AudioItem item) {
    // Starts empty, so an item with neither title nor URI yields an empty string and the method
    // returns "" instead of a formatted message.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details are added only when at least one field is present; for title "Song", artist "A",
        // no album and year "1999" this gives "Song (A, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A shareable URI is appended after a space, so the example becomes "Song (A, 1999) "
        // followed by the URI; without one only the title text is used.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else {
        // An untitled item falls back to its URI as the whole text, when the URI is non-empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The text is wrapped by the listening_to format string; an empty text returns "" so callers
    // can substitute the app name.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // Shuffle keeps the current drawable and tints it with the accent colour; sequential, and
      // any other value, restores the plain drawable with the muted icon colour.
      switch (mode) {
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to both the activity's list and the service's list, updates the icon, stores
   * the choice and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Shuffling the local list here reorders what the adapter shows right away.
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only when it is not identical to the local one, so a
        // shared list is not shuffled twice.
        if (playlist == null || !serviceList.isIdentical(playlist)) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        // Stored by enum name; getSavedPlaylistMode reads it back with valueOf, which throws for a
        // name that is not a constant, so renaming constants invalidates saved values.
        prefEditor.putString("PLAYLIST_MODE", mode.name());
        prefEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      // ONE_TRACK and ALL_TRACKS are both tinted with the accent colour and differ by drawable;
      // OFF uses the repeat drawable with the muted icon colour.
      switch (mode) {
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the repeat mode to the service and the local list, refreshes the icon, stores it under
   * "REPEAT_MODE" and optionally shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString("REPEAT_MODE", mode.name());
        prefEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel, so every listener passed in switches on which button
    // was pressed; closing the dialog goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayButtons(boolean playing) {
    // Pause is shown only when playing and the service is on this activity's list; while the
    // service plays another list this screen keeps showing play.
    boolean showPause = playing && isPlayingCurrentList();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid index, not a live
   * stream, and phone hardware for ringtones; only when all pass is SetRingtoneService started
   * with the item, its folder and the sound type.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        boolean valid = playlist.isValidIndex(position);
        AudioItem listItem = valid? playlist.getItem(position) : null;
        if (listItem != null) {
          // Live streams have no fixed file to copy, so they are refused with a message naming the
          // sound type.
          if (listItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            // Only ringtones need telephony; notification and alarm sounds go ahead on devices
            // without a phone.
            if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM", listItem);
              intent.putExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private String getSoundName(int ringtoneType) {
    int soundNameResId;
    // Any type other than ringtone, notification or alarm throws; every caller in this class
    // passes one of those three constants.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundNameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundNameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        soundNameResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(soundNameResId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Taken before onStart, which registers all local receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio476679_activity_title);

    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared in the inflated layout, which onToolbarSwatchReady later looks
      // up as R.id.music_controls.
      musicControls.setInflatedId(ViewStub.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Used without a null check, here and in playTrack and the receivers, so the layout must
    // contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when a details fetch was running before recreation; it forces the reload below to ignore
    // any cached playlist.
    boolean showTrackInfo = false;
    if (colorTheme == -1) {
      colorTheme = ColorUtils.getColorTheme(this);
    }

    Intent intent;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Restores track-info and toolbar state written by onSaveInstanceState; keys must match
      // those in that method.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        showTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The restored status text goes straight to the title view so the title does not flash the
      // placeholder before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    intent = getIntent();
    if (intent != null) {
      // -1 when the intent has no request; onServiceConnected or refreshList plays the track once
      // both service and playlist exist.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is idle, this activity starts the work; when it is busy, results arrive
    // later through PlaylistManagerReceiver.
    if (!Audio476679_PlaylistManager.isLoadingOrExpanding(this)) {
      boolean refreshPlaylist = false;
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio476679_track_types,
          R.array.Audio476679_track_files);
      // A non-expandable list is built at once from the four resource arrays, using
      // "Audio476679/playlist_5" as its path, which onPrepareDialog also uses as the asset base
      // when there is no playlist.
      if (!playlistExpandable) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio476679/playlist_5";
        builder = builder.addTracks(this, R.array.Audio476679_track_files, R.array.Audio476679_track_titles, R.array.Audio476679_track_descriptions, R.array.Audio476679_track_types);
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
      else {
        // An expandable list cannot be built here, so the refresh action is enabled and a load is
        // requested.
        refreshPlaylist = true;
        needRefreshAction = true;
      }
      if (refreshPlaylist) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted;
        // 0 when track info is pending, so it is reloaded fresh.
        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || showTrackInfo) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      }
    }
    else {
      // On a first start during a manager run, the refresh action state is derived again since no
      // saved bundle supplies it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio476679_track_types,
            R.array.Audio476679_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner is started only for an expansion in progress, not for a plain load.
      if (Audio476679_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  private void applyThemeColors(int color) {
    // -1 means derive the accent from the toolbar theme; if the theme attribute resolves to 0 the
    // previous accent stays. Any other value is used as the accent directly.
    if (color == -1) {
      int currentToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (currentToolbarTheme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentToolbarTheme));
        this.accentColor = color;
      }
    }
    else {
      this.accentColor = color;
    }
    // The icon colour defaults to the accent and is replaced by the toolbar theme's secondary
    // colour when that theme exists.
    this.iconColor = accentColor;
    int currentToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (currentToolbarTheme != 0) {
      this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentToolbarTheme), accentColor);
    }
    // The transport buttons, title and time labels take the accent; shuffle and repeat take the
    // icon colour, which updateShuffleIcon and updateRepeatIcon also use for their off states.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Read on each start so a changed player preference takes effect when returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioServiceStarted) {
      // The bind carries the START action and player type 0; BIND_AUTO_CREATE creates the service
      // if it is not running, and onServiceConnected finishes the setup.
      if (!bindRequested) {
        bindRequested = true;
        Intent playIntent = new Intent("com.galviLin.audio.action.START", null, this, AudioService.class);
        playIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Each receiver is registered only while its field is null; onStop unregisters and nulls them
    // so the next start registers fresh ones.
    if (audioServiceReceiver == null) {
      IntentFilter statusIntentFilter = new IntentFilter("com.galviLin.broadcast.STATE_CHANGED");
      statusIntentFilter.addAction("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
      statusIntentFilter.addAction("com.galviLin.broadcast.POSITION_CHANGED");
      statusIntentFilter.addAction("com.galviLin.broadcast.TRACK_CHANGED");
      statusIntentFilter.addAction("com.galviLin.broadcast.ERROR");
      statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter = new IntentFilter("com.galviLin.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.galviLin.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistIntentFilter = new IntentFilter("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.galviLin.Audio476679.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }

    // Draws the state without a service until the bind completes and the connection refreshes
    // again.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettings uses for the system write-settings screen; on
    // return the saved request continues to the storage permission step, or is dropped if
    // permission is still missing.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 2 is the details view; its inflated view is kept in trackInfoView so
      // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      // Dialog 3 is the indeterminate progress dialog shown while metadata loads.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            // Cancelling stops the task and removes the dialog, so the next request builds a fresh
            // one and starts a new fetch.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareItem;
    // When sharing is enabled the share action is always shown in the toolbar with its own icon;
    // otherwise it is removed.
    if (shareMenuEnabled) {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists; a spin requested before the menu
    // existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpin();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The metadata task is cancelled so its listener does not post into a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // This entry only shows the no_current_track message.
      case R.id.goto_current_track:
        String errorText = getString(R.string.no_current_track);
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding because the new playlist replaces the
        // adapter contents.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        String shareString = "";

        // A prepared service supplies the text: its now-playing text, unless it is empty or the
        // no_track placeholder, plus the current item's shareable URI.
        if (audioService != null &&
            audioService.isPrepared()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            shareString = getString(R.string.listening_to, trackName);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (shareString.length() > 0) {
              shareString += " ";
            }
            shareString += currentItem.uri;
          }
        }
        else if (playlist != null) {
          int listPosition = playlist.getCurrentIndex();
          if (listPosition != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            shareString = buildNowPlayingText(currentItem);
          }
        }
        // When nothing else is available, the app name fills the listening_to message, so the
        // share text is never empty.
        if (shareString.length() == 0) {
          shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, colorTheme));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
        startActivity(intent);

        handled = true;
        break;

      case R.id.stop:
        // Stop is sent as a start intent with the service's own stop action instead of a direct
        // call.
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // The repeat entries count as handled only when a playlist exists; otherwise the item goes
        // on to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The scroll position is saved on every pause so restoreListPosition can return to it after
    // recreation or refresh.
    saveListPosition();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Fills the details dialog from the trackInfo fields; each optional section's heading,
        // divider and text are shown only when its value is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          String title = trackInfoTitle;
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // An empty or missing title shows the track_has_no_title string instead.
            tv.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (v != null) {
                // The scroll is posted so it runs after the dialog has laid out its text;
                // scrolling before layout would have no range to move in.
                v.post(new Runnable() {
                  @Override
                  public void run() {
                    v.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        final AudioItem item = pendingInfoItem;
        if (item != null) {
          // Live streams query stream info unless the URL is the one stored in lastBadHtml; in
          // that case the dialog opens at once with an empty result.
          if (item.trackType.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingInfoItem = item;

              Audio476679StreamInfoListener updateHandler = new Audio476679StreamInfoListener(this, item);

              StreamInfoTask streamTask = new StreamInfoTask(updateHandler);
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, DownloadResult.empty());
            }
          }
          else {
            pendingInfoItem = item;

            Audio476679TrackDetailsListener updateHandler = new Audio476679TrackDetailsListener(this, item);
            // Packaged assets are opened from the playlist folder plus the item's URI, so for
            // folder "Audio476679/playlist_5" and item "a.mp3" the path is
            // "Audio476679/playlist_5/a.mp3".
            if (item.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(updateHandler);
              infoTask = assetTask;
              try {
                String path = item.uri;
                String base = playlist != null ? playlist.folder : "Audio476679/playlist_5";
                if (base != null && !"".equals(base)) {
                  path = base + "/" + path;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
              catch (IOException ioe) {
                ioe.printStackTrace();
                infoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio476679ShowUntaggedTrackInfo(this, item));
                }
              }
            }
            else {
              // Non-asset files are read through StreamMetadataTask using the item's URI.
              StreamMetadataTask streamTask = new StreamMetadataTask(updateHandler);
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // Without a pending item there is nothing to fetch, so the unavailable notice is posted.
          if (handler != null) {
            handler.post(new Audio476679TrackInfoUnavailable(this));
          }
        }
        break;
    }
  }

  private boolean isNewHtml(String url) {
    // A null URL returns false, so a live stream without a URL goes straight to the empty-result
    // details.
    return url != null && !url.equals(lastBadHtml);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        // Checks the submenu entry matching the current mode; any shuffle mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem checkedItem = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeat) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(menuId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 match the context-menu groups for ringtone, notification and alarm;
    // the index comes from pendingTrackIndex because the result carries no track.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
    }

    // The pending request is cleared for every code, granted or not, so a later result cannot
    // reuse a stale index.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reset();

      // On return to the screen, an expandable playlist is expanded again if the manager last
      // expanded it, or reloaded from disk with a one-day limit if it was saved.
      PlaylistStatus status = Audio476679_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }


  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item being fetched is saved only while a fetch is running.
    if (pendingInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while the dialog is showing; otherwise the last known value
    // is kept but not saved, so it restores as 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved only when it came from expansion and no save or expansion is already
    // running.
    if (playlistExpandable &&
        !Audio476679_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The service is unbound when a bind is complete or still pending, so a pending bind is not
    // leaked.
    if (audioServiceStarted || bindRequested) {
      unbindService(serviceConnection);
      audioServiceStarted = false;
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

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so they are looked up again; a null titleView also lets
    // refreshPlaybackUi retake the title from the service.
    titleView = null;
    seekBar = null;

    stopRefreshSpin();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int mutedToolbarIconColor) {
    // -1 means no toolbar colour; the control bar background is changed only for a real colour.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    // The muted toolbar icon colour becomes the new accent, so controls match the extracted
    // swatch.
    applyThemeColors(mutedToolbarIconColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }


  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is live only while the service plays this activity's list; otherwise
      // everything resets to the no-track state.
      if (audioService != null &&
          isPlayingCurrentList()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's title is used only when there is no cached view, no status text or the
          // no_track placeholder, so a message already shown is kept.
          if (titleView == null ||
              statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          // -1 is treated as an unknown position and shown as 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = audioService.getDuration();
          setTotalTime(total != -1? TimeFormat.format(total) : "0:00");
          // While playing, progressRunnable is posted for the next update one second later, and it
          // keeps posting itself until playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
            // Only drags by the user seek, and only when the service plays this list; the time
            // label follows the drag in either case.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentList()) {
                audioService.seekTo(p);
              }
              setCurrentTime(TimeFormat.format(p));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar s) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar s) {
          }
        });

        updatePlayButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // The rows are redrawn so no row keeps showing a playing or paused marker.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void loadPlaylist(long maxAgeMilliSecs) {
    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file is
    // young enough, which triggers expandPlaylist.
    Intent intent = new Intent("com.galviLin.Audio476679.PlaylistManager.action.LOAD", null, this, Audio476679_PlaylistManager.class);
    intent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio476679_playlist.json");
    intent.putExtra("com.galviLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  private void expandPlaylist() {
    // The application context is used for the intent, so the request does not hold this activity
    // while the manager works.
    Intent expandIntent = new Intent("com.galviLin.Audio476679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476679_PlaylistManager.class);

    Playlist.PlaylistBuilder sharedBuilder = new Playlist.PlaylistBuilder(this);
    sharedBuilder.path = "Audio476679/playlist_5";
    sharedBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    sharedBuilder.shuffleMode = getPlaylistMode();
    sharedBuilder.repeatMode = getRepeatMode();
    sharedBuilder.activityClassName = getClass().getName();

    // A track-less template with the path, origin, modes and activity name is passed through the
    // manager's static slot, which the manager reads along with the resource ids in the extras.
    Audio476679_PlaylistManager.setCurrentPlaylist(sharedBuilder.build());

    expandIntent.putExtra("com.galviLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476679_track_files);
    expandIntent.putExtra("com.galviLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476679_track_titles);
    expandIntent.putExtra("com.galviLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476679_track_descriptions);
    expandIntent.putExtra("com.galviLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476679_track_types);
    expandIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio476679_playlist.json");
    // The manager saves the expanded list to the same JSON file loadPlaylist reads, and the
    // spinner stays on until PLAYLIST_EXPANDED or an expansion error arrives.
    expandIntent.putExtra("com.galviLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshSpin();
  }

  private void refreshList() {
    if (recyclerView != null) {
      // The adapter is created once and later only given the new playlist, so the RecyclerView
      // keeps its adapter.
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter =
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476679);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      restoreListPosition();
      if (playlist != null && audioService != null) {
        boolean switchingPlaylists = false;
        // An auto-play request starts playback only when the service is stopped, or paused on a
        // different playlist, so music that is already playing is not interrupted.
        if (autoPlayTrack >= 0) {
          switchingPlaylists = (!playlist.isSamePlaylist(audioService.getPlaylist()));
          if (audioService.isStopped() ||
              (audioService.isPaused() &&
               switchingPlaylists)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
          switchingPlaylists = (!playlist.isSamePlaylist(audioService.getPlaylist()));
          if (audioService.isStopped() ||
              (audioService.isPaused() &&
               switchingPlaylists)) {
            playTrack(0);
          }
        }
        else {
          // Without a request, the method returns before clearing autoPlayPending, which is false
          // in this case already.
          return;
        }
        autoPlayPending = false;
      }
    }
  }


  private SharedPreferences getPrefs() {
    // This named file holds the shuffle and repeat modes, while list position uses getPreferences,
    // which is private to this activity class.
    SharedPreferences prefs =
        getSharedPreferences("com.galviLin.AudioActivity",
        MODE_PRIVATE );
    return prefs;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The saved value defaults to OFF, so the playlist and service fallbacks run only if getPrefs
    // returns null.
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = getSavedPlaylistMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
    // name.
    Playlist.RepeatMode mode = prefs != null? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    return mode;
  }

  private Playlist.ShuffleMode getSavedPlaylistMode() {
    SharedPreferences prefs = getPrefs();
    // The same rule applies here: an unknown stored name throws instead of returning null.
    Playlist.ShuffleMode mode = prefs != null? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    return mode;
  }

  private void restoreListPosition() {
    int listIndex = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE );
    if (prefs != null) {
      // Defaults to the top row when no position has been saved.
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    int listIndex = 0;
    if (layoutManager != null) {
      // NO_POSITION, when no row is fully visible, is stored as 0.
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i != RecyclerView.NO_POSITION) {
        listIndex = i;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE );
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);
          // The player state and current index are stored along with the scroll position when a
          // playlist exists; commit writes synchronously.
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentList() {
    // True only when the service is connected and its playlist is the same playlist as the
    // activity's, by isSamePlaylist.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void setTrackTitle(String text) {
    // The text is kept even without a view, so it is saved in the instance state and restored
    // later.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTime(String seconds) {
    // Looked up lazily and kept until the activity ends; onStop does not clear this one.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(seconds);
    }
  }

  private void setTotalTime(String seconds) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(seconds);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    boolean enabled = true;

    return enabled;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    boolean handleCustomWindowColor = false;

    return handleCustomWindowColor;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The class names come from a resource array and are used by the superclass for up navigation.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentLookup.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio476679_activity_title);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The menu item id carries the list position and the group id selects the action, as set in
    // onCreateItemContextMenu; -1 means no position.
    int index = item.getItemId();
    if (index != -1) {
      int id = item.getGroupId();
      switch (id) {
        case 1:
          if (ringtoneEnabled) {
            // Setting a sound first needs system write-settings access, then storage permission;
            // each step records the request code and index so it can resume after a dialog or
            // system screen.
            if (canWriteSettings()) {
              requestStoragePermission(1, index);
            }
            else {
              requestWriteSettings(1, index);
            }
          }
          handled = true;
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, index);
            }
            else {
              requestWriteSettings(2, index);
            }
          }
          handled = true;
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, index);
            }
            else {
              requestWriteSettings(3, index);
            }
          }
          handled = true;
          break;
        // Share uses the same text rules as the toolbar share, for the long-pressed item instead
        // of the current one.
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem listItem =  playlist.getItem(index);
              if (listItem != null) {
                String shareString = "";
                shareString = buildNowPlayingText(listItem);
                if (shareString.length() == 0) {
                  shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, colorTheme));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;
        case 6:
          AudioItem infoItem = null;
          if (playlist != null) {
            infoItem = playlist.getItem(index);
            if (infoItem != null) {
              // The item is stored before showDialog so onPrepareDialog can start the fetch for
              // it.
              pendingInfoItem = infoItem;
              showDialog(3);
            }
          }
          handled = true;
          break;
        case 11:
          handled = true;
          if (playlist != null) {
            AudioItem alistItem = playlist.getItem(index);
            // Items that cannot be downloaded and live streams are ignored; everything else is
            // downloaded and then played.
            if (alistItem != null && !alistItem.isDownloadable()) {
              // Do nothing.
            }
            else if (alistItem != null && !alistItem.trackType.isLiveStream()) {
              // Each PendingIntent gets a fresh request code so an earlier one with an equal
              // intent is not reused with stale extras.
              int requestCode = UniqueIds.next();
              String trackTitle = alistItem.title;
              Intent playIntent = new Intent("com.galviLin.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.galviLin.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.galviLin.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.galviLin.extra.PLAYLIST_MANAGER_PREFIX", Audio476679_PlaylistManager.getPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.galviLin.extra.TITLE", trackTitle);
              }
              Intent listIntent = Audio476679_PlaylistManager.createLoadIntent(this, "Audio476679_playlist.json");
              // The service also receives a pending load intent for this playlist file so it can
              // reload the list itself when it plays the download.
              playIntent.putExtra("com.galviLin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), listIntent, 0));
              final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service downloads directly; otherwise the same request is sent to
                // AudioCacheService as a DOWNLOAD intent with the auto-play intent attached.
                if (cacheService != null) {
                  cacheService.download(alistItem.uri, false, true, autoplayIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.galviLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.galviLin.extra.FROM_URI", alistItem.uri);
                  downloadIntent.putExtra("com.galviLin.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.galviLin.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          handled = true;
          if (playlist != null) {
            AudioItem alistItem = playlist.getItem(index);
            if (alistItem != null && !alistItem.isDownloadable()) {
              // Do nothing.
            }
            else if (alistItem != null && !alistItem.trackType.isLiveStream()) {
              // Download only, with no auto-play, under the same rules for non-downloadable items
              // and live streams.
              if (cacheService != null) {
                cacheService.downloadFile(alistItem.uri);
              }
              else {
                Intent intent2 = new Intent("com.galviLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.galviLin.extra.FROM_URI", alistItem.uri);
                intent2.putExtra("com.galviLin.extra.AUTOPLAY", false);
                startService(intent2);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem alistItem = playlist.getItem(index);
            if (alistItem != null) {
              cacheService.cancelDownload(alistItem.uri);
            }
          }
          handled = true;
          break;
        case 14:
        // Both groups play the chosen index the same way a row click does.
        case 15:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case 16: {
          Intent intent2 = null;
          if (audioService != null) {
            Playlist newPlaylist = audioService.getPlaylist();
            boolean needRefresh = false;
            // Pause is sent only when the item is the current track of the playlist the service
            // holds; other rows do nothing.
            if (playlist != null && playlist.isSamePlaylist(newPlaylist) &&
                playlist.isCurrentIndex(index)) {
              needRefresh = true;
            }
            if (needRefresh) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
          }
          handled = true;
          if (intent2 != null) {
            startService(intent2);
          }
          break;
        }
        case 17: {
          Intent intent2 = null;
          if (audioService != null) {
            Playlist newPlaylist = audioService.getPlaylist();
            boolean needRefresh = false;
            if (playlist != null && playlist.isSamePlaylist(newPlaylist) &&
                playlist.isCurrentIndex(index)) {
              needRefresh = true;
            }
            if (needRefresh) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
          }
          handled = true;
          if (intent2 != null) {
            startService(intent2);
          }
          break;
        }
        case 18:
          if (audioService != null &&
              playlist != null) {
            Playlist newPlaylist2 = audioService.getPlaylist();
            boolean needRefresh = false;
            // For the playing track the service also seeks to 0; for any other track only the
            // cache's stored progress is reset, and only when the cache service is bound.
            if (playlist.isSamePlaylist(newPlaylist2) &&
                playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.updateProgress(playlist.getItemUrl(index), 0);
              }
              needRefresh = true;
            }
            else if (cacheService != null) {
              cacheService.updateProgress(playlist.getItemUrl(index), 0);
              needRefresh = true;
            }
            if (needRefresh) {
              // Rows are redrawn so their progress markers show the reset.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        case 19:
          handled = true;
          if (playlist != null) {
            AudioItem alistItem = playlist.getItem(index);
            if (alistItem != null) {
              if (cacheService != null) {
                cacheService.deleteDownload(alistItem.uri);
              }
              else {
                // Without a bound cache, deletion goes through a DELETE start intent for the
                // item's URI.
                Intent intent2 = new Intent("com.galviLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.galviLin.extra.FROM_URI", alistItem.uri);
                startService(intent2);
              }
            }
          }
          break;
      }
    }
    if (!handled) {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      // An invalid position gets no menu at all; a valid one without an item still gets the sound
      // and share entries under a generic title.
      if (playlist.isValidIndex(position)) {
        AudioItem listItem =  playlist.getItem(position);
        if (listItem != null) {
          menu.setHeaderTitle(listItem.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone hardware, matching the refusal in setAsSound.
        if (ringtoneEnabled && hasPhoneHardware()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Request code and track index survive the dialogs and system screens of the permission chain;
   * -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the system write-settings page for this package; the result returns to
            // onActivityResult under request code 50.
            intent.setData(Uri.parse("package:com.galviLin"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, ok, cancel);
  }

  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Without storage permission, either the rationale dialog or the system prompt is shown, and
    // the result arrives in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                          PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The listener runs later, so it reads the request code from the field instead of
                // the parameter.
                ActivityCompat.requestPermissions(Audio476679.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, ok, cancel);
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // With permission already granted the sound is set at once and the pending request is
      // cleared.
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
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private boolean canWriteSettings() {
    boolean can = true;
    // Before Android M apps may write system settings without this check, so the method returns
    // true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }
    return can;
  }

  private boolean hasPhoneHardware() {
    // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
    boolean hasPhone = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasPhone = false;
      }
    }
    return hasPhone;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      switch (viewId) {
        case R.id.play:
          if (audioService != null) {
            // Play hands the activity's playlist to the service and starts at its current index,
            // or 0 with no playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int playingTrackIndex = playlist != null? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", playingTrackIndex);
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
          // When the service plays this list, prev and next go to the service; otherwise only the
          // local selection moves and the rows are redrawn, without starting playback.
          if (isPlayingCurrentList()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(prevIntent);
          }
          else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingCurrentList()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
          }
          else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceMode.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          // The shuffle button toggles between sequential and shuffle and shows a toast with the
          // new state.
          Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
          if (currentPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode currentMode = getRepeatMode();
          // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
          // for each step.
          switch (currentMode) {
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
          break;
      }
    }
  }

  @Override
  public void onItemClick(int listPosition) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (listPosition < 0) {
      return;
    }
    playTrack(listPosition);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int listPosition) {
    AudioItem listItem = null;
    if (playlist != null) {
      // The selection moves even when there is no service, so the row still shows as current.
      playlist.setCurrentIndex(listPosition);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      // The item comes from the adapter, so without an adapter nothing plays.
      listItem = (AudioItem) adapter.getItem(listPosition);
    }
    if (listItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.galviLin.extra.TRACK_INDEX", listPosition);
        startService(playIntent);
        // Clearing titleView makes refreshPlaybackUi take the title from the service again.
        titleView = null;
        // After a disconnect the service is bound again with the play intent, and the connection
        // callback refreshes the UI.
        if (!audioServiceStarted) {
          bindRequested = true;
          bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Created with the activity on the main thread; showTrackInfo and the untagged-info fallback
   * post to it so dialog work runs there.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick flips the current-time label between visible and invisible; it starts when playback
   * pauses, and stopBlink ends it and leaves the label visible.
   */
  private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(statusTextVisible? View.VISIBLE : View.INVISIBLE);
        statusTextVisible = !statusTextVisible;
      }
    }
  });
  void showTrackInfo(final AudioItem item, final DownloadResult info) {
    // The fetch state is cleared at once so onSaveInstanceState no longer records a running fetch.
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // A real stream result adds the song after a blank line, so station "Radio" with song
          // "Tune" gives "Radio", an empty line, then "Tune".
          if (info != null && info != DownloadResult.empty()) {
            String crlf = System.getProperty("line.separator");
            String fullTitle = info.getSongTitle();
            if (fullTitle.length() > 0) {
              trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // The stream section lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line; a non-zero status counts as online.
            String description =
                getString(info.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
            description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
            description += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
            description += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
            description += getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = description;
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared so fields from an earlier track do not appear for
          // this one.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Stops updating once the service is gone or the seek bar was dropped in onStop.
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          // Posts itself again only while playing, so a pause or stop ends the chain.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  // Hands the new playlist to the service, keeping the service's current track selected when it is still in the list.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service list is already identical to ours, only the player state is copied; a
        // different playlist altogether is left with the service.
        Playlist.checkConsistency();
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it points at the item the service is
          // playing; otherwise the item is looked up in the new list by equality, then by URI.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          // An index not found in the new list, -1, leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.galviLin.Audio476679.PlaylistManager.action.SAVE", null, this, Audio476679_PlaylistManager.class);
    saveIntent.putExtra("com.galviLin.PlaylistManager.extra.FILENAME", "Audio476679_playlist.json");
    // The playlist goes through the manager's static slot, and the intent only names the file.
    Audio476679_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void stopBlink() {
    if (statusBlinker != null) {
      // The blink is stopped only when the label exists, so the label is never left invisible.
      if (currentTimeView != null) {
        statusBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused so rapid mode toggles replace its text instead of queueing several
      // messages.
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
   * Checks each playlist item's cache entry against the files on disk and the service's playback
   * state, returning true when any row's display changed; the activity field must be set before
   * execute.
   */
  final class SyncCacheTask extends AsyncTask {
    Audio476679 activity;

    @Override
    protected final Object doInBackground(Object[] arg0) {
      boolean updateDisplay = false;
      if (activity.playlist != null) {
        if (activity.cacheService != null) {
          // With offline caching off, no file counts as present, so complete entries are marked
          // incomplete below.
          boolean cacheOfflineAudio = NetworkPrefs.isOfflineCacheEnabled();
          boolean cacheAutoDownload = NetworkPrefs.isAutoDownloadEnabled();
          AudioItem currentItem  = null;
          boolean isCurrentList = false;
          int size = activity.playlist.size();
          if (activity.audioService != null) {
            isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

            // For another list, the current item is the empty item, so isSameAs does not match any
            // row.
            currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
            for (int i = 0;
                 i < size && !isCancelled();
                 ++i) {
              AudioItem item = activity.playlist.getItem(i);
              if (item != null) {
                String url = item.uri;
                boolean currentEpisode = item.isSameAs(currentItem);
                boolean hasEntry = activity.cacheService.hasEntry(url);
                if (hasEntry) {
                  CacheItem cacheItem = activity.cacheService.getItem(url);
                  // A complete entry whose file is missing is marked incomplete.
                  if (cacheItem.complete) {
                    boolean fileMatches = false;
                    if (cacheOfflineAudio && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                      fileMatches = true;
                    }
                    if (!fileMatches) {
                      activity.cacheService.setComplete(url, false);
                      updateDisplay = true;
                    }
                  }
                  else {
                    // A downloaded but incomplete entry becomes complete if its file exists, and
                    // returns to NONE if not.
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      boolean fileMatches = false;
                      if (cacheOfflineAudio && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                          (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                        fileMatches = true;
                      }
                      if (fileMatches) {
                        activity.cacheService.setComplete(url, true);
                      }
                      else {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                      }
                      updateDisplay = true;
                    }
                  }
                  CacheItem.CacheState itemState = cacheItem.state;
                  // Queued entries start downloading when auto-download is on, but never for live
                  // streams or non-downloadable items.
                  if (cacheAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                      activity.cacheService.downloadFile(item.uri);
                    }
                  }
                  else {
                    // A PLAYING or STREAMING mark left on a row that is no longer the current
                    // track is reset to STOPPED.
                    if (itemState == CacheItem.CacheState.PLAYING ||
                        itemState == CacheItem.CacheState.STREAMING) {
                      if (!isCurrentList || !currentEpisode) {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        updateDisplay = true;
                      }
                    }
                  }
                }
                // The current track's row is marked as streaming, playing or paused from the
                // service's live state.
                if (isCurrentList && currentEpisode) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    }
                    else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    }
                    updateDisplay = true;
                  }
                  else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                    updateDisplay = true;
                  }
                }
              }
            }
          }
          else {
            // Without a service, only the file checks run; playback marks are left as they are.
            for (int i = 0;
                 i < size && !isCancelled();
                 ++i) {
              AudioItem item = activity.playlist.getItem(i);
              if (item != null) {
                String url = item.uri;
                boolean hasEntry = activity.cacheService.hasEntry(url);
                if (hasEntry) {
                  CacheItem cacheItem = activity.cacheService.getItem(url);
                  if (cacheItem.complete) {
                    boolean fileMatches = false;
                    if (cacheOfflineAudio && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                      fileMatches = true;
                    }
                    if (!fileMatches) {
                      activity.cacheService.setComplete(url, false);
                      updateDisplay = true;
                    }
                  }
                  else {
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      boolean fileMatches = false;
                      if (cacheOfflineAudio && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                          (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                        fileMatches = true;
                      }
                      if (fileMatches) {
                        activity.cacheService.setComplete(url, true);
                      }
                      else {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                      }
                      updateDisplay = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
      return Boolean.valueOf(updateDisplay);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
      boolean doRefresh = ((Boolean)o).booleanValue();
      // Rows are redrawn only for an uncancelled run that changed something.
      if (!isCancelled() &&
          doRefresh &&
          activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays another list, so this screen does not show
      // someone else's track.
      if (!isPlayingCurrentList()) {
        return;
      }
      if ("com.galviLin.broadcast.STATE_CHANGED".equals(action)) {
        String value = intent.getStringExtra("com.galviLin.extra.STATE");
        intent.getIntExtra("com.galviLin.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name, so the service must send a
        // PlaybackState constant name.
        switch (AudioService.PlaybackState.valueOf(value)) {
          // Preparing shows the pause button and resets the time early, before the track is ready.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            if (statusBlinker != null) {
              statusBlinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlink();
            // A stop clears the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.galviLin.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.galviLin.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        }
      }
      else if ("com.galviLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.galviLin.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; text arriving while stopped is blanked when
        // the title is not the placeholder, matching the Stopped case.
        if (s == null || s.length() == 0) {
          s = getString(R.string.no_track);
        }
        else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              s = "";
            }
          }
        }
        setTrackTitle(s);
      }
      else if ("com.galviLin.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.galviLin.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title in place.
        String message = intent.getStringExtra("com.galviLin.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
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
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Taken before the playlist changes: true when the service has no list or is on this one,
        // so it can be given the new list below.
        boolean isCurrentListAtStart = audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Saved modes are read before the new list is installed and applied to it, so the user's
        // choices carry over a reload.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist newPlaylist = Audio476679_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is written back so the file holds the merged modes.
          savePlaylist();

          if (isCurrentListAtStart) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentList()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (statusBlinker != null) {
                statusBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed or stale load falls back to a full expansion.
        expandPlaylist();
      }
      else if ("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrentListAtStart = audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist newPlaylist = Audio476679_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());

          if (isCurrentListAtStart) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops whether or not the manager delivered a playlist.
        stopRefreshSpin();
      }
      else if ("com.galviLin.Audio476679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.galviLin.Audio476679.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.galviLin.PlaylistManager.extra.STATUS");
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            // Only an expansion error stops the spinner; other error statuses are ignored.
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  private void startRefreshSpin() {
    refreshSpinning = true;
    // With no menu item yet, the flag stays true so onCreateOptionsMenu starts the spin later;
    // expanding the action view clears it.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
  }
  private void stopRefreshSpin() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
