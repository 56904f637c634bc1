package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. Lists are made
 * by PlaylistExpander (from the resource arrays, M3U entries expanded into their tracks) or read
 * back from the app's private file by PlaylistStore; the rows keep their order, shuffle only
 * changes the order advance and previous follow.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** MANUAL: the next track was asked for; AUTOMATIC: the current track ended by itself. */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Created by prepare(); shuffle() calls prepare() first, so it is never null there.
     */
    private static Random random;

    /**
     * The application context that expanders read the assets with: the manager builds its expander
     * without one, after the screen has made its own with PlaylistExpander(Context).
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String genre;
    public String folder;
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means there is no current track; advancing from -1 goes to the first track of the play
     * order.
     */
    private int index = -1;
    /** The play order shuffle() made: the row at each position of the order. */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        // Keeps the given list itself; build() and readPlaylist() hand in new lists that nothing
        // else holds.
        this.items = items;
    }

    /** Whether the arrays hold an entry that needs expanding, an entry of kind playlist. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            // sourceOf throws IllegalArgumentException for a type that is not a Source name, so
            // one bad entry fails the whole check.
            if (sourceOf(type) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The one-time setup shuffle() needs: the random source it draws from. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    private static AudioItem.Source sourceOf(String type) {
        // Locale.ROOT keeps the upper-casing the same on every device; under Turkish rules
        // "playlist" would not become "PLAYLIST".
        return AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT));
    }

    private static boolean isHttp(String address) {
        String lower = address.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public int size() {
        return items.size();
    }

    /** The same list: the same id. */
    public boolean matches(Playlist other) {
        // Two lists with null ids never match, not even a list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list in the same state: same id, the same tracks in the same order and the same
     * current index, so merging one's position into the other would change nothing.
     */
    public boolean isEqualTo(Playlist other) {
        // The cheap checks come first; the row-by-row compare runs only when the ids, indexes and
        // sizes agree.
        if (!matches(other) || index != other.index || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, whatever their order. */
    public boolean sameTracks(Playlist other) {
        if (other == null || items.size() != other.items.size()) {
            return false;
        }
        // Each matched track is removed from the copy, so duplicates must pair off one to one: [a,
        // a, b] does not match [a, b, b].
        List<AudioItem> rest = new ArrayList<AudioItem>(other.items);
        for (AudioItem item : items) {
            int found = -1;
            for (int i = 0; i < rest.size() && found == -1; i++) {
                if (item.isSameAs(rest.get(i))) {
                    found = i;
                }
            }
            if (found == -1) {
                return false;
            }
            rest.remove(found);
        }
        return true;
    }

    public int getIndex() {
        return index;
    }

    /**
     * There is no range check; an out-of-range index makes getCurrentItem() return null.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isValid(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValid(index) && index == this.index;
    }

    public AudioItem getItem(int index) {
        return isValid(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The row holding this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order over all the rows. */
    public void shuffle() {
        prepare();
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            // Inside-out Fisher-Yates: row i lands at a random position j ≤ i and the row that was
            // there moves to i, so every order is equally likely. For example, i=0 gives [0], then
            // i=1 with j=0 gives [1, 0].
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        order = newOrder;
    }

    /**
     * Moves to the next track in the play order. False when there is none to move to (repeat OFF
     * at the end, or an empty list); the index then stays.
     */
    public boolean advance(AdvanceType type) {
        // When a track ends by itself under ONE_TRACK the index stays, so the same track plays
        // again; a manual advance still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValid(index)) {
            return true;
        }
        return moveBy(1);
    }

    /** Moves to the previous track in the play order; false at the start with repeat OFF. */
    public boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        int size = items.size();
        // A missing order, or one made before the list changed size, is rebuilt first.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != size)) {
            shuffle();
        }
        int[] playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        int position = -1;
        // Finds the position of the current row in the play order; it stays -1 when index is -1 or
        // out of range.
        for (int p = 0; p < size; p++) {
            if (rowAt(playOrder, p) == index) {
                position = p;
            }
        }
        // From position -1, a step of 1 gives 0, the first position in the play order; a step of
        // -1 gives -2, which wraps or fails.
        int next = position + step;
        if (next < 0 || next >= size) {
            // Every repeat mode other than OFF wraps, including ONE_TRACK for manual moves; an
            // empty list never moves.
            if (repeatMode == RepeatMode.OFF || size == 0) {
                return false;
            }
            // Moving past the end goes to position 0; moving before the start goes to the last
            // position.
            next = next < 0 ? size - 1 : 0;
        }
        index = rowAt(playOrder, next);
        return true;
    }

    private static int rowAt(int[] playOrder, int position) {
        return playOrder != null ? playOrder[position] : position;
    }

    /**
     * Builds a Playlist: from the resource arrays as they are (a fixed list), or by expanding each
     * playlist entry into the tracks its M3U file names (on a worker thread; cancel() stops it).
     */
    public static class PlaylistExpander {
        public String playlistKey;
        public String title;
        public String description;
        public String artwork;
        public String category;
        public String genre;
        public ExpandMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            // The application context goes into the static field, so later expanders can read
            // assets without holding the screen.
            appContext = context.getApplicationContext();
        }

        /**
         * This constructor leaves appContext as it is; asset entries still need an earlier
         * PlaylistExpander(Context).
         */
        public PlaylistExpander(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        /** Adds one track per entry of the arrays, as it is (nothing is expanded). */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries' tracks: each playlist entry becomes the tracks its M3U file names,
         * the others pass through. An unreadable M3U file fails the expansion (build() gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true once set; running returns to false even if an entry throws.
            started = true;
            running = true;
            try {
                // Stops before the next entry once cancelled or after a failed M3U; build() then
                // returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    // An unknown type throws IllegalArgumentException out of expand(); an
                    // unreadable M3U only marks the expansion failed.
                    AudioItem.Source source = sourceOf(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        addTracksOf(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads the M3U file at this asset path or http(s) URL: one track per address, titled from
         * its #EXTINF line when there is one. An http(s) address is a url track; any other is an
         * asset path relative to the M3U's folder (or, for an M3U at a URL, an address relative to
         * that URL).
         */
        private void addTracksOf(String file, String entryTitle, String description) {
            boolean remote = isHttp(file);
            try {
                InputStream in;
                if (remote) {
                    URLConnection connection = new URL(file).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    in = connection.getInputStream();
                } else {
                    Context context = appContext;
                    if (context == null) {
                        throw new IOException("No context to read the assets with: " + file);
                    }
                    in = context.getAssets().open(file);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                try {
                    String trackTitle = null;
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        // Removes a byte-order mark, which would otherwise keep the first line
                        // from matching "#EXTINF:" or end up inside an address.
                        line = line.replace("\uFEFF", "").trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:123,Artist - Song" titles the next address "Artist - Song";
                            // without a comma the entry's title is used.
                            trackTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String address = line;
                            if (remote) {
                                // A relative line is resolved against the M3U's own URL; an
                                // absolute line stays as it is.
                                address = new URL(new URL(file), line).toString();
                            } else if (!isHttp(line)) {
                                // "b.mp3" in "music/list.m3u" becomes "music/b.mp3"; for an M3U at
                                // the asset root, lastIndexOf gives -1 and the line stays "b.mp3".
                                address = file.substring(0, file.lastIndexOf('/') + 1) + line;
                            }
                            items.add(new AudioItem(address,
                                    trackTitle != null && trackTitle.length() > 0 ? trackTitle : entryTitle,
                                    description,
                                    isHttp(address) ? AudioItem.Source.URL : AudioItem.Source.ASSET));
                            // A title applies only to the address right after it.
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Any read error, including a malformed relative URL, fails the whole expansion
                // rather than skipping the entry.
                e.printStackTrace();
                failed = true;
            }
        }

        /** The list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // Copies the rows, so adding to the expander afterwards leaves the built list
            // unchanged.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = playlistKey;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.genre = genre;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** expand() has been called. */
        public boolean isStarted() {
            return started;
        }

        /** expand() is working now. */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a playlist with its save time to an app-private JSON file and reads it back whole.
     * The manager sets state to CANCELLED from the main thread to stop a read.
     */
    public static class PlaylistStore {
        public enum StoreState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set on the main thread is seen by the reading thread between
         * chunks.
         */
        public volatile StoreState state = StoreState.IDLE;
        public long savedAtMillis;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == StoreState.READING;
        }

        public boolean isWriting() {
            return state == StoreState.WRITING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        /** Reads the file and its save time; FileNotFoundException when there is no file. */
        public void open(Context context, String filename) throws IOException {
            state = StoreState.READING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Checked before each 8 KB read, so a cancel stops the read within one chunk.
                    while (state != StoreState.CANCELLED && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read leaves json and savedAtMillis unset and state CANCELLED, and
                // throws nothing.
                if (state == StoreState.CANCELLED) {
                    return;
                }
                // Text that is not JSON, or a missing savedAtMillis, ends in FAILED and an
                // IOException.
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                state = StoreState.DONE;
            } catch (IOException e) {
                // The state is FAILED before the exception leaves, so callers polling isFailed()
                // see it.
                state = StoreState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist read by open(). */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs a successful open() first; until then json is null.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                // The index is not stored, so a list read back starts at -1, with no current
                // track.
                Playlist read = new Playlist(items);
                read.id = text(json, "id");
                read.title = text(json, "title");
                read.description = text(json, "description");
                read.artwork = text(json, "artwork");
                read.category = text(json, "category");
                read.genre = text(json, "genre");
                read.folder = text(json, "folder");
                read.className = text(json, "className");
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return read;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist and the time now to the app-private file. */
        public void write(Context context, String filename) throws IOException {
            state = StoreState.WRITING;
            try {
                JSONObject out = new JSONObject();
                out.put("savedAtMillis", System.currentTimeMillis());
                // A null field is left out of the JSON; text() reads a missing key back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                out.put("genre", playlist.genre);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file, so each filename holds one playlist.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                state = StoreState.DONE;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        private static String text(JSONObject object, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, and both read back as
            // null.
            return object.isNull(key) ? null : object.getString(key);
        }
    }
}
