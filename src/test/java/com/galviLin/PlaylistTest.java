/*
 * Exercises Playlist and AudioItem without any service, on playlists built from Audio475508's
 * resource arrays. It covers index movement under each repeat and advance mode and the order
 * shuffle plays in. It contrasts isSamePlaylist with isIdentical across built, stub, expanded and
 * saved-then-loaded copies. It also checks the item type predicates, AudioItem.areEqual with
 * nulls, and parcelling through a Bundle. Expandability is judged from three screens' track types
 * and files.
 */
package com.galviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

// Job 5: the playlist's own rules (next/previous, repeat, shuffle, sameness) and the item rules the screens rest on.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Audio475508's four tracks: two assets, a live stream, a remote file.
    private Playlist playlist(String path) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = path;
        return builder.addTracks(app, R.array.Audio475508_track_files, R.array.Audio475508_track_titles,
            R.array.Audio475508_track_descriptions, R.array.Audio475508_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("Audio475508/playlist_2");
        // A new playlist has no current track (-1); previous leaves it there, and the first manual
        // next moves to 0.
        assertEquals(-1, p.getCurrentIndex());
        p.previous();
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        // With repeat off, previous at the first track stays at 0.
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(3);
        // With repeat off, an automatic next at the last track returns false and leaves the index
        // at 3.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In ONE_TRACK mode an automatic next replays the current track (index stays 2), while a
        // manual next still moves on and fails at the end.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 goes to 0, and previous from 0 goes back to 3.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        assertSame(p.getItem(3), p.getCurrentItem());
        assertTrue(p.isCurrentIndex(3));
    }

    @Test
    public void shuffleKeepsPositionsAndPlaysEveryTrackOnce() {
        Playlist p = playlist("Audio475508/playlist_2");
        AudioItem[] before = {p.getItem(0), p.getItem(1), p.getItem(2), p.getItem(3)};
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        // In shuffle mode, automatic next visits every index exactly once and then returns false;
        // Set.add fails on any repeat.
        while (p.next(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(4, played.size());
        // Shuffling changes only the playing order; getItem still returns the same objects at the
        // same positions.
        for (int i = 0; i < before.length; i++) {
            assertSame(before[i], p.getItem(i));
        }
        assertNull(p.getItem(-1));
        assertNull(p.getItem(4));
        // A playlist with no tracks cannot advance.
        assertFalse(new Playlist.PlaylistBuilder(app).build().next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void samenessFollowsTheScreenNotTheContent() throws Exception {
        Playlist built = playlist("Audio475508/playlist_2");
        Playlist.PlaylistBuilder stubBuilder = new Playlist.PlaylistBuilder(app);
        stubBuilder.path = "Audio475508/playlist_2";
        Playlist stub = stubBuilder.build();
        // An expander keyed by the stub's id, with entirely different tracks, still yields the
        // same playlist.
        Playlist expanded = new Playlist.PlaylistExpander(stub.id, null)
            .addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(built).save(app, "same.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "same.json");
        // Saving to a file and loading it back keeps the identity too.
        Playlist loaded = loader.createPlaylist(app);

        for (Playlist copy : new Playlist[] {stub, expanded, loaded}) {
            assertTrue(built.isSamePlaylist(copy));
            // Among these, isIdentical holds only for the very same object, and every copy has
            // playerState Stopped.
            assertFalse(built.isIdentical(copy));
            assertEquals(AudioService.PlaybackState.Stopped, copy.playerState);
        }
        assertTrue(built.isIdentical(built));
        assertFalse(built.isSamePlaylist(playlist("Audio476679/playlist_5")));
        assertFalse(built.isSamePlaylist(null));
        // indexOfUri matches by URI across copies, while indexOf finds nothing for an object from
        // another playlist, even one with an equal URI.
        assertEquals(1, loaded.indexOfUri(built.getItem(1).uri));
        assertEquals(-1, loaded.indexOf(built.getItem(1)));
    }

    @Test
    public void itemRules() {
        Playlist p = playlist("Audio475508/playlist_2");
        AudioItem asset = p.getItem(0), stream = p.getItem(2), file = p.getItem(3);
        // Asset URIs are not shareable; a live stream is shareable but not downloadable; a remote
        // file is both.
        assertTrue(asset.isAsset() && !asset.hasShareableUri() && !asset.trackType.isLiveStream());
        assertTrue(stream.trackType.isLiveStream() && stream.hasShareableUri() && !stream.isDownloadable());
        assertTrue(file.isDownloadable() && file.hasShareableUri() && !file.isAsset());
        // Any type string not recognised falls back to FILE.
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.fromString("something else"));

        assertFalse(AudioItem.areEqual(null, asset));
        assertFalse(AudioItem.areEqual(asset, null));
        assertTrue(AudioItem.areEqual(null, null));
        // areEqual compares content: item 0 of another playlist built from the same arrays counts
        // as equal.
        assertTrue(AudioItem.areEqual(asset, playlist("x").getItem(0)));
        assertFalse(AudioItem.areEqual(asset, stream));

        stream.artist = "Artist";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", stream);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading back with AudioItem's class loader lets the Bundle recreate the Parcelable.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("item");
        assertNotSame(stream, copy);
        // The concatenation compares seven fields at once; album and year were never set, so the
        // copy must keep them null.
        assertEquals(stream.uri + stream.title + stream.description + stream.trackType + stream.artist + null + null,
            copy.uri + copy.title + copy.description + copy.trackType + copy.artist + copy.album + copy.year);
    }

    @Test
    public void onlyScreensWithPlaylistFilesAreExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio476677_track_types, R.array.Audio476677_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio476383_track_types, R.array.Audio476383_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio475508_track_types, R.array.Audio475508_track_files));
    }
}
