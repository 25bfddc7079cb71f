/*
 * Checks PlaylistAdapter against a real RecyclerView inside a Robolectric activity. The playlist
 * is built from a screen's four resource arrays. The test checks one row per track with its title,
 * item lookup by position (null past the end), and that a tap and a long-press reach the two
 * callbacks with the row position. It then checks the rows are redrawn when setPlaylist swaps in
 * another screen's list. The main looper must be idled after each change before any rows exist to
 * count or click.
 */
package com.galviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// Job 1: a screen's list is built from its four arrays and shown, tapped and long-pressed in rows.
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Callbacks append "click N" or "menu N" in order, so one string comparison checks which
     * callback ran and with which position.
     */
    private final List<String> calls = new ArrayList<>();

    private static Playlist screenList(Activity a, String path, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(a);
        builder.path = path;
        return builder.addTracks(a, files, titles, descriptions, types).build();
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void showsScreenTracksAndPassesRowEventsOn() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = screenList(a, "Audio475508/playlist_2", R.array.Audio475508_track_files,
            R.array.Audio475508_track_titles, R.array.Audio475508_track_descriptions, R.array.Audio475508_track_types);
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        PlaylistAdapter adapter = new PlaylistAdapter(a, position -> calls.add("click " + position),
            (ContextMenu menu, int position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio475508);
        list.setAdapter(adapter);
        a.setContentView(list);
        // Layout is posted to the main looper; until it runs, the RecyclerView has no children to
        // count or click.
        shadowOf(Looper.getMainLooper()).idle();

        String[] titles = a.getResources().getStringArray(R.array.Audio475508_track_titles);
        assertEquals(titles.length, adapter.getItemCount());
        assertEquals(titles.length, list.getChildCount());
        assertEquals(titles[0], title(list, 0));
        assertEquals("tone_1.wav", adapter.getItem(0).uri);
        // A position equal to the count is one past the end, and the adapter must return null
        // there rather than throw.
        assertNull(adapter.getItem(titles.length));

        list.getChildAt(1).performClick();
        list.getChildAt(2).createContextMenu(new ContextMenuBuilder(a));
        assertEquals("[click 1, menu 2]", calls.toString());

        // The second screen's arrays hold three tracks, so after the swap and another idle the row
        // count must drop to three.
        adapter.setPlaylist(screenList(a, "Audio476679/playlist_5", R.array.Audio476679_track_files,
            R.array.Audio476679_track_titles, R.array.Audio476679_track_descriptions, R.array.Audio476679_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        assertEquals("Tone 523 Hz", title(list, 0));
    }
}
