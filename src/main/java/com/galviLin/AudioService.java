/*
 * Runs one MediaPlayer for the playlist the screens hand over through setPlaylist, playing bundled
 * assets from the playlist's folder or any other URI. Clients bind to reach the service through
 * ServiceBinder and send start intents built from the action getters; onStartCommand turns them
 * into play, pause, stop or a move in the playlist. play leads to playItem, which prepares
 * asynchronously: onPrepared starts playback, onCompletion advances and onError fails. Every state
 * change goes through setState, which mirrors it into the playlist, enters or leaves foreground
 * mode with a notification and sends a local broadcast.
 */
package com.galviLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

// Plays the screens' playlists.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing and Playing keep the service in the foreground; Paused keeps the notification
     * shown, Stopped removes it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private final static String ACTION_PLAY = "com.galviLin.audio.action.PLAY";
    private final static String ACTION_PAUSE = "com.galviLin.audio.action.PAUSE";
    private final static String ACTION_STOP = "com.galviLin.audio.action.STOP";
    private final static String ACTION_NEXT = "com.galviLin.audio.action.NEXT";
    private final static String ACTION_PREV = "com.galviLin.audio.action.PREV";

    private final static String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * One id for every startForeground call, so each state change replaces the same notification.
     */
    private final static int NOTIFICATION_ID = 1;

    public int startPosition;
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Folder of the playlist when the current item started; a bundled track counts as the same
     * only in this folder.
     */
    private String currentFolder;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any setState or fail, because both broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; low importance shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding the service only through a weak reference.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        // Without the track index extra, -1 plays the first item.
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra("com.galviLin.extra.TRACK_INDEX", -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action))
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                else
                    playlist.previous();
                // Plays whatever index the move reached; if that is the item already playing, play
                // returns without restarting it.
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    // Plays the item at index (the first one for -1), or resumes it when it is the paused item.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // -1, sent when no index was given, becomes the first item.
        if (index < 0)
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Set before the same-item check, so the playlist's current index follows the request even
        // when playback just goes on.
        playlist.setCurrentIndex(index);
        // a bundled track is the same only in the same folder: every screen has its own tone_1.wav
        if (state != PlaybackState.Stopped && AudioItem.areEqual(item, currentItem)
                && (!item.isAsset() || TextUtils.equals(playlist.folder, currentFolder))) {
            // The same item while Preparing or Playing is left untouched; only a paused item is
            // resumed.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // Releases the previous player first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = item;
        currentFolder = playlist.folder;
        // Preparing enters foreground mode and broadcasts before the new player is built.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder: folder "screen2" with uri "tone_1.wav"
                // opens "screen2/tone_1.wav"; with no folder the uri is used as is.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player needs the descriptor only during setDataSource, so it is closed
                    // right after, even when that call throws.
                    fd.close();
                }
            } else
                player.setDataSource(item.uri);
            // Returns at once; onPrepared or onError follows through the player's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // currentItem is already set here, so the error message names the track that failed.
            fail(getString(R.string.error_playing_track, getNowPlayingText()));
        }
    }

    private void pause() {
        // Ignored while Preparing or Stopped, when there is nothing to pause.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes the next play of the same track start it anew.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    // Stops, then reports the error: the screens blank the title on Stopped and then show the message.
    private void fail(String message) {
        stop();
        Intent intent = new Intent("com.galviLin.broadcast.ERROR");
        intent.putExtra("com.galviLin.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so later calls see that no player exists.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist, so whoever holds the list sees the player's state too.
        if (playlist != null)
            playlist.playerState = newState;
        // Each Preparing or Playing change rebuilds the notification, so its title follows the
        // current track; Paused leaves it shown and Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(newState == PlaybackState.Stopped);
        Intent intent = new Intent("com.galviLin.broadcast.STATE_CHANGED");
        intent.putExtra("com.galviLin.extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    // Tapping the notification opens the screen of the playing list.
    private Notification buildNotification() {
        // Ongoing, so it cannot be swiped away, and no time is shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        // Without an activity class name, tapping the notification opens nothing.
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            // Lets the opened screen tell that the notification started it.
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    // At the end of a track: the same track again (repeat one), the next one (wrapping for repeat all), or stop.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Calls playItem, not play, so repeat one restarts the track; play would see the same item
        // and return.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
            playItem(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, getNowPlayingText()));
        // Returning true marks the error as handled, so the player does not call onCompletion
        // after it.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The same list in a new instance leaves playback alone: the screens have pointed it at the playing item.
    public void setPlaylist(Playlist newPlaylist) {
        // Only the reference changes: the player, the current item and the state stay as they are.
        playlist = newPlaylist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Only these states have a prepared player; getDuration, getCurrentPosition and seekTo use
        // it only then, giving -1 or doing nothing otherwise.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared())
            player.seekTo(ms);
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // An item without a title shows its URI.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults apply while no playlist is set.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Clients build from these the intents that onStartCommand understands.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    // Called by the playlist managers on their worker thread after a playlist was loaded.
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    // Called by the playlist managers on their worker thread after a playlist was expanded.
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
