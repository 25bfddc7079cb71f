/*
 * Holds a screen's tracks in list order with a selected index, and steps next and previous through
 * a play order that is either the list order or a stored random permutation. PlaylistBuilder
 * builds a playlist from four parallel string-array resources. PlaylistExpander takes the same
 * four arrays directly and, on build, fetches each PLAYLIST entry over the network and puts the
 * streams it names in its place; a cancel from another thread holds its state at CANCELLED.
 * PlaylistLoader saves and restores the id, folder, activity class and tracks as JSON in private
 * storage, but not the play modes or the current index.
 */
package com.galviLin;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

// A screen's list of tracks, with the selected track and the play modes.
class Playlist {
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistOrigin { AUTOMATIC }

    // MANUAL: the user moves on. AUTOMATIC: the player moves on at the end of a track.
    enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String folder;
    String activityClassName;
    PlaylistOrigin origin;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected: getCurrentItem then returns null, and next starts at the
     * first track in play order.
     */
    private int currentIndex = -1;
    /**
     * Built on first use by playOrder and kept until shuffle runs again, sized to the items at
     * that time.
     */
    private int[] shuffleOrder;

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // There is no range check here; an out-of-range index makes getCurrentItem return null.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        // AudioItem does not override equals, so this finds the very same object only, not another
        // item with an equal uri.
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares exact uri strings; with duplicate uris the first position wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // Makes a new play order; the items keep their positions.
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call gives a fresh random order; for example, three items may become [2, 0, 1].
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is the identity, e.g. [0, 1, 2] for three items, built fresh on
        // each call.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search; -1 when the index is not in the order, which next and previous treat as
     * "before the first".
     */
    private static int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // Selects the next track in play order. False when there is none (end of the list, repeat off).
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK, an automatic advance keeps the index so the same track plays again,
        // while a MANUAL advance still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int position = positionOf(currentIndex, order);
        // For example, with shuffle order [2, 0, 1] and current 0, the position is 1, so the next
        // index is 1. With current 1 the position is 2, the last one: ALL_TRACKS wraps to 2, and
        // OFF returns false.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        int position = positionOf(currentIndex, order);
        // At the first position, or with no selection, previous stays put unless repeat is
        // ALL_TRACKS, which wraps to the last track in play order.
        if (position > 0) {
            currentIndex = order[position - 1];
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        }
    }

    boolean isSamePlaylist(Playlist other) {
        // Playlists match by id alone; a null id matches nothing.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isIdentical(Playlist other) {
        return other == this;
    }

    // True when a screen's tracks hold a playlist file to expand.
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is read, and a single PLAYLIST entry is enough for true.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static void checkConsistency() {
    }

    static class PlaylistBuilder {
        String path;
        PlaylistOrigin origin;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        // The playlist id; the path when not given.
        String id;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used; PlaylistExpander passes null.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The arrays are parallel, with entry i of each describing one track. The other three
            // must be at least as long as files, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // Without an id the path serves as id, so isSamePlaylist then compares folders.
            playlist.id = id != null ? id : path;
            playlist.folder = path;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The items are copied into the playlist's own list, so later additions to the builder
            // do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    // Builds a playlist in which every .pls or .m3u entry is replaced by the tracks it lists.
    static class PlaylistExpander extends PlaylistBuilder {
        /**
         * volatile so that the loop in build sees a cancel made on another thread.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private String[] files, titles, descriptions, types;

        PlaylistExpander(String id, String activityClassName) {
            // The base constructor ignores its context, so null is passed.
            super(null);
            this.id = id;
            this.activityClassName = activityClassName;
        }

        /**
         * Keeps the array references as given; build reads them later.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        // Fetches the playlist files over the network. Null when one cannot be read.
        @Override
        Playlist build() {
            setState(PlaylistLoader.State.RUNNING);
            try {
                // The loop checks for a cancel before each entry. After a cancel, build still
                // returns a playlist with the tracks gathered so far, while the state stays
                // CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addEntries(new URL(files[i]), titles[i], descriptions[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            catch (IOException ex) {
                // Any IOException, a malformed URL included, sets FAILED and returns null; the
                // tracks added so far stay in the builder's list.
                ex.printStackTrace();
                setState(PlaylistLoader.State.FAILED);
                return null;
            }
            setState(PlaylistLoader.State.FINISHED);
            return super.build();
        }

        // PLS: FileN= and TitleN= lines. M3U: every line that is not blank or a # comment.
        private void addEntries(URL url, String title, String description) throws IOException {
            // Both formats are decoded as UTF-8.
            Reader reader = new InputStreamReader(url.openStream(), "UTF-8");
            try {
                // The format is chosen by the extension of the URL path alone: anything not ending
                // in .pls, such as .m3u8 or no extension at all, is read as M3U.
                if (url.getPath().toLowerCase().endsWith(".pls")) {
                    Properties entries = new Properties();
                    // Properties parses the key=value lines; only FileN and TitleN keys are read
                    // afterwards.
                    entries.load(reader);
                    // Numbering starts at File1 and stops at the first missing number, so File1
                    // and File3 without File2 give one track.
                    for (int n = 1; entries.getProperty("File" + n) != null; n++) {
                        // Relative entries are resolved against the playlist URL, and a missing
                        // TitleN falls back to the screen's title.
                        items.add(new AudioItem(new URL(url, entries.getProperty("File" + n).trim()).toString(),
                            entries.getProperty("Title" + n, title), description, AudioItem.TrackType.STREAM));
                    }
                }
                else {
                    BufferedReader lines = new BufferedReader(reader);
                    String line;
                    while ((line = lines.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            // Each M3U entry becomes a STREAM with the screen's title and
                            // description, resolved against the playlist URL.
                            items.add(new AudioItem(new URL(url, line).toString(), title, description,
                                AudioItem.TrackType.STREAM));
                        }
                    }
                }
            }
            finally {
                reader.close();
            }
        }

        private synchronized void setState(PlaylistLoader.State state) {
            // CANCELLED is final: a later RUNNING, FINISHED or FAILED is ignored. The lock shared
            // with cancel keeps a cancel from being overwritten between the check and the write.
            if (this.state != PlaylistLoader.State.CANCELLED) {
                this.state = state;
            }
        }

        synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }
    }

    // Reads and writes a playlist file (JSON) in the app's private files.
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that other threads see state changes made by load or save.
         */
        volatile State state = State.PENDING;
        // When the file was last saved.
        long lastModified;
        /**
         * Set by the constructor or by a successful load; createPlaylist returns it as it is.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when there is no such file.
        void load(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                // A missing file throws FileNotFoundException here. It is an IOException, so the
                // state becomes FAILED before it is rethrown.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped; save writes the JSON on a single line, so
                        // nothing from its output is lost.
                        text.append(line);
                    }
                }
                finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                p.id = json.getString("id");
                p.folder = json.getString("folder");
                // activityClassName is optional and may come back null. id, folder and every track
                // field are required, and a missing one throws JSONException, which is rethrown as
                // IOException.
                p.activityClassName = json.optString("activityClassName", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    p.items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.TrackType.fromString(track.getString("type"))));
                }
                // The playlist is replaced only after the whole file has parsed, so a failed load
                // keeps the previous one.
                playlist = p;
                // File.lastModified gives 0 if the file is gone by this point.
                lastModified = context.getFileStreamPath(filename).lastModified();
                setState(State.FINISHED);
            }
            catch (JSONException ex) {
                setState(State.FAILED);
                throw new IOException(ex);
            }
            catch (IOException ex) {
                setState(State.FAILED);
                throw ex;
            }
        }

        void save(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                // A null activityClassName removes the key, and load's optString turns its absence
                // back into null.
                json.put("activityClassName", playlist.activityClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // The kind is stored by its enum name and read back through fromString.
                    track.put("type", item.trackType.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file with this content.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                setState(State.FINISHED);
            }
            catch (JSONException ex) {
                setState(State.FAILED);
                throw new IOException(ex);
            }
            catch (IOException ex) {
                setState(State.FAILED);
                throw ex;
            }
        }

        Playlist createPlaylist(Context context) {
            // Returns null if neither the constructor nor a successful load set a playlist; the
            // context is not used.
            return playlist;
        }

        private void setState(State state) {
            // As in PlaylistExpander, a CANCELLED state set through the field stays.
            if (this.state != State.CANCELLED) {
                this.state = state;
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
