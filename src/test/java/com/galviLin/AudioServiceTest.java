/*
 * Drives AudioService directly through onStartCommand, with ShadowMediaPlayer supplying a duration
 * per data source. Every local STATE_CHANGED and ERROR broadcast is recorded in events, as a state
 * name or as "ERROR:" followed by the message. send() delivers an action, optionally with a track
 * index, and idles the main looper so preparation and state changes run; take() returns the events
 * joined by commas and clears them. The tests cover play, pause and stop, next and previous, track
 * end under each repeat mode, shuffle order, seeking, replacing the list with an equal one,
 * failures, and the notification's tap intent.
 */
package com.galviLin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These URIs are only looked up in ShadowMediaPlayer's media info, which setUp registers at
     * 10000 ms each.
     */
    static final String A = "http://127.0.0.1:8/a.mp3", B = "http://127.0.0.1:8/b.mp3", C = "http://127.0.0.1:8/c.mp3";
    AudioService service;
    Playlist playlist;
    final List<String> events = new ArrayList<>();   // "Preparing", ..., "ERROR:message"

    // a screen's list, built the way the screens build theirs
    static Playlist list(String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.path = "Audio475508/playlist_2";
        builder.activityClassName = "com.galviLin.Audio475508";
        for (String uri : uris)
            builder.items.add(new AudioItem(uri, uri == B ? "b" : "", "", uri.startsWith("http") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
        return builder.build();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(C), new MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = list(A, B);
        service.setPlaylist(playlist);
        // registered the way the screens register theirs
        IntentFilter filter = new IntentFilter("com.galviLin.broadcast.STATE_CHANGED");
        filter.addAction("com.galviLin.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.galviLin.extra.STATE");
                events.add(state != null ? AudioService.PlaybackState.valueOf(state).name()
                        : "ERROR:" + intent.getStringExtra("com.galviLin.extra.ERROR_MESSAGE"));
                // At every state broadcast the playlist's playerState must already match the
                // service's state.
                if (state != null && service.getPlaylist() != null)
                    assertEquals(service.getState(), service.getPlaylist().playerState);
            }
        }, filter);
    }

    void send(String action, int... index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // With no index no extra is set; with several, each put overwrites the last, so the final
        // index wins.
        for (int i : index)
            intent.putExtra("com.galviLin.extra.TRACK_INDEX", i);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String take() {
        String s = String.join(",", events);
        events.clear();
        return s;
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), -1);   // the play button with nothing selected: the first track
        assertEquals("Preparing,Playing", take());
        assertTrue(service.isPrepared());
        assertEquals(10000, service.getDuration());
        assertTrue(service.getCurrentPosition() >= 0);
        assertEquals(A, service.getCurrentItem().uri);

        send(service.getPauseAction());
        assertEquals("Paused", take());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", take());

        send(service.getStopAction());
        assertEquals("Stopped", take());
        assertFalse(service.isPrepared());
        // With nothing prepared the duration is -1.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a bundled track of the screen's folder
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        service.setPlaylist(list("tone_1.wav"));
        send(service.getPlayAction(), 0);
        assertEquals("Preparing,Playing", take());
        assertEquals(3000, service.getDuration());

        // another screen's bundled track of the same name is its own file
        Playlist other = list("tone_1.wav");
        // Same file name, different folder: a new Preparing shows it is treated as a different
        // track.
        other.folder = "Audio476383/playlist_3";
        service.setPlaylist(other);
        send(service.getPlayAction(), 0);
        assertEquals("Preparing,Playing", take());
    }

    @Test
    public void nextPrevAndTrackEnd() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction());
        assertEquals(B, service.getCurrentItem().uri);
        send(service.getPrevAction());
        assertEquals(A, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        take();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // 10001 ms runs just past A's 10000 ms length so completion fires; ONE_TRACK prepares A
        // again, hence Preparing,Playing and A still current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        assertEquals("Preparing,Playing", take());
        assertEquals(A, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Starting at the last track (index 1, B), ALL_TRACKS wraps around to A when B ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        assertEquals(A, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        take();
        // With repeat OFF, the end of the last track stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        assertEquals("Stopped", take());
    }

    @Test
    public void trackEndFollowsShuffleOrder() {
        playlist = list(A, B, C);
        service.setPlaylist(playlist);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String expected;
        do {    // an order in which c follows a
            // Reshuffles until the track after position 0 is C; expected then lists, in shuffle
            // order, the tracks after position 0, which the service should play after the first
            // one.
            playlist.shuffle();
            playlist.setCurrentIndex(0);
            expected = "";
            while (playlist.next(Playlist.AdvanceMode.MANUAL))
                expected += playlist.getCurrentItem().uri;
        } while (!expected.startsWith(C));
        send(service.getPlayAction(), 0);
        String played = "";
        // Each 10001 ms step ends one track; the next current item is appended, and a null item
        // means playback has stopped.
        while (service.isPlaying()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
            if (service.getCurrentItem() != null)
                played += service.getCurrentItem().uri;
        }
        assertEquals(expected, played);
        assertTrue(service.isStopped());
    }

    @Test
    public void seek() {
        send(service.getPlayAction(), 0);
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        // Allows 100 ms of slack around the seek target.
        assertEquals(4000, service.getCurrentPosition(), 100);
    }

    @Test
    public void sameListInNewInstanceKeepsPlaying() {
        send(service.getPlayAction(), 1);
        take();
        Playlist copy = list(A, B);
        copy.setCurrentIndex(1);
        service.setPlaylist(copy);
        send(service.getPlayAction(), 1);
        // An equal list with the same current index replaces the playlist without restarting
        // playback, so no events are broadcast.
        assertEquals("", take());
        assertEquals(B, service.getCurrentItem().uri);
    }

    @Test
    public void unplayableTrackStopsBeforeError() {
        service.setPlaylist(list("http://127.0.0.1:8/none.mp3"));
        send(service.getPlayAction(), 0);
        // The Stopped state is broadcast before the error message.
        assertEquals("Preparing,Stopped,ERROR:Unable to play http://127.0.0.1:8/none.mp3", take());

        MediaInfo failing = new MediaInfo(10000, 0);
        // An error scheduled 1000 ms into B, reached by the 1001 ms idle below, once it is already
        // playing.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), failing);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // The error names the track by its name "b" rather than its URI.
        assertEquals("Preparing,Playing,Stopped,ERROR:Unable to play b", take());

        service.setPlaylist(list("missing.mp3"));
        send(service.getPlayAction(), 0);
        assertEquals("Preparing,Stopped,ERROR:Unable to play missing.mp3", take());

        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        // Without a playlist the service stops and reports "No playlist".
        assertEquals("Stopped,ERROR:No playlist", take());
    }

    @Test
    public void notificationOpensThePlayingScreen() throws Exception {
        send(service.getPlayAction(), 0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent targets the screen recorded in the playlist and is
        // flagged as coming from the notification.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.galviLin.Audio475508", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }
}
