package com.galviLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Plays the screens' playlists.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Called by the playlist managers on their worker thread after a playlist was loaded.
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    // Called by the playlist managers on their worker thread after a playlist was expanded.
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
