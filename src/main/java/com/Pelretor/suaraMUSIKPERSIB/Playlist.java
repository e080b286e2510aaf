/*
 * Holds an ordered list of AudioItems, its current position, and the next/previous logic driven by
 * the header's repeat and shuffle modes. PlaylistExpander builds a playlist from resource arrays
 * and fetches remote playlist entries, putting their tracks in place of the entry. PlaylistLoader
 * reads and writes a playlist as JSON in private storage. Both share readText, which a second
 * thread can stop through the Cancellable flag. Shuffle leaves item positions fixed and keeps a
 * separate permutation, so the indices used by rows and by the service stay valid while the play
 * order changes.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and play order. Rows, getItem, the current
 * index and TRACK_INDEX all use item positions; the shuffle order is a separate permutation that
 * only advance and retreat follow. The activity and AudioService may share one instance.
 */
public class Playlist extends PlaylistHeader {
    private static final String TAG = "Playlist";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One shared Random serves every shuffle, so successive shuffles draw from one sequence
     * instead of fresh seeds.
     */
    private static final Random RANDOM = new Random();

    /** Stored by name in the preferences, so the names must stay. Tapping cycles them in order. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Stored by name in the preferences, so the names must stay. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist came from: AUTOMATIC is built by the app from its resources. */
    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * Why the current track moves on: MANUAL when the user asks for the next one, AUTOMATIC when
     * a track has ended. Only AUTOMATIC repeats a track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Never null; the screens copy the service's state into it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The caller's list is kept as given, not copied, so changes made through that list show here.
     * The shuffle order is rebuilt when its length no longer matches.
     */
    private final List<AudioItem> items;
    /**
     * Starts at -1 for an empty list and 0 otherwise. After that it changes only through
     * setCurrentIndex, which checks the index, and advance/retreat, which take an entry of the
     * play order.
     */
    private int currentIndex;
    /** The shuffle order, made on first need while the mode is SHUFFLE. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the track types hold a playlist entry, which the screen's manager fetches and
     * expands; such a screen takes the load/expand/save route through its manager.
     *
     * @param trackFilesArrayId the screen's files array; the rule needs only the types
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Returns at the first PLAYLIST type; an array without one, or an empty array, gives
        // false.
        for (String type : context.getResources().getStringArray(trackTypesArrayId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook called when a screen starts to sync its playlist with the service. */
    public static void logState() {
        Log.d(TAG, "syncing a playlist with the service");
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index that is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current item's position, or -1 when there is none (an empty playlist). */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the item at the index current; an index that is not valid is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // A plain comparison, so -1 matches when the list is empty and nothing is current.
        return index == currentIndex;
    }

    /** The URL of the item at the index, or null for an index that is not valid. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The first index holding the same track, or -1. */
    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameAs, so a track listed twice is found only at its first
        // position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index whose item has this URL, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same id. False for null. */
    public boolean isSameAs(Playlist other) {
        // Needs a non-null id: two playlists without ids are never the same, not even a playlist
        // compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same positions, so indices carry over. */
    public boolean isEqualTo(Object other) {
        // The type, id and size checks run before the item-by-item walk, and the casts rely on the
        // instanceof test that comes first.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other playlist follows the same shuffle order (or both have none). */
    public boolean isSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Arrays.equals treats two null orders as equal, so two never-shuffled playlists match,
        // while a shuffled one never matches an unshuffled one.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order; item positions do not change. */
    public void shuffle() {
        // Example with three items: positions [0,1,2] may come out as [2,0,1]. The items stay at
        // 0..2 and only the play order becomes [2,0,1].
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions, RANDOM);
        int[] shuffled = new int[positions.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = positions.get(i);
        }
        order = shuffled;
    }

    /**
     * Moves the current index to the next item in play order. At the end it wraps to the start
     * under ALL_TRACKS and stays put otherwise; a track that ended stays current under ONE_TRACK.
     *
     * @return false when there is no next item to play (the end under OFF, or an empty list)
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats under ONE_TRACK. The index stays and true tells the
        // caller to play the same item again. A MANUAL advance falls through and moves on as in
        // any other mode.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int[] playOrder = playOrder();
        // positionOf gives -1 when the current index is not in the order. Then position + 1 is 0,
        // so the first item in play order becomes current.
        int position = positionOf(playOrder, currentIndex);
        // Example, SEQUENTIAL with 3 items and current 2: position is 2 and 3 < 3 fails, so
        // ALL_TRACKS wraps to 0, while any other mode returns false and leaves the index
        // unchanged. Under SHUFFLE with order [2,0,1] and current 0, position is 1, so item 1
        // becomes current.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the current index to the previous item in play order. At the start it wraps to the
     * end under ALL_TRACKS and stays put otherwise.
     *
     * @return false when there is no previous item
     */
    public boolean retreat() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // A current index missing from the order gives -1, which, like position 0, takes the
        // wrap-or-false branch.
        int position = positionOf(playOrder, currentIndex);
        // Example, SEQUENTIAL with 3 items and current 0: ALL_TRACKS moves to 2, while OFF and
        // ONE_TRACK return false, because retreat ignores ONE_TRACK.
        if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            return false;
        }
        return true;
    }

    private int[] playOrder() {
        // The stored permutation survives a switch to SEQUENTIAL, so switching back reuses it as
        // long as the item count has not changed.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when missing or when the item count changed since the last shuffle, so the
            // order lists each current position exactly once.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL builds the identity order 0..n-1 afresh on every call, so no order is stored
        // for it.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays and the header fields. A screen
     * whose list is not expandable uses withResources on the main thread; the managers use
     * addTracks and build on their worker thread, where each playlist entry is fetched from its
     * URL and its tracks put in its place. cancel() may come from another thread while build()
     * runs: it stops the build and breaks off a running fetch.
     */
    public static class PlaylistExpander extends PlaylistHeader implements Cancellable {
        /**
         * The entries in the order they were added, playlist entries still unexpanded; build()
         * reads them but never changes them.
         */
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /**
         * Volatile because build() writes these flags on its worker thread while other threads
         * read them through isPending, isRunning and cancel.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The connection of the fetch in progress, or null; cancel() disconnects it from another
         * thread to end a read that is blocked.
         */
        private volatile HttpURLConnection connection;

        /** For a screen, which sets the id, owner, origin and modes itself. */
        public PlaylistExpander(Context context) {
        }

        /** For a manager: the expanded playlist keeps the id and name of the one it expands. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the screen's four string arrays (files, titles, descriptions, types). */
        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /** Adds one entry per index of the four parallel arrays, after those already added. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // The four arrays are read at the same index, so each must be at least as long as
                // files; a shorter one throws ArrayIndexOutOfBoundsException.
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            }
            return this;
        }

        /**
         * The playlist of the entries added, each playlist entry replaced by the tracks of the
         * playlist file at its URL. Null when a fetch fails or the build is cancelled.
         */
        public Playlist build() {
            // Set before any work, so isPending turns false as soon as the build begins.
            started = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (AudioItem entry : entries) {
                    // Checked once per entry; a cancel that arrives during a fetch is caught
                    // inside fetch instead.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        // Only the fetched file's tracks are taken, in place of the entry. Its
                        // header is dropped, and any playlist entry inside it is added as it is,
                        // not expanded again.
                        items.addAll(fetch(entry.uri).items);
                    } else {
                        items.add(entry);
                    }
                }
                Playlist playlist = new Playlist(items);
                // The result takes this expander's header, not the header of any fetched file.
                playlist.copyHeader(this);
                return playlist;
            } catch (IOException e) {
                // A cancel ends a fetch with an IOException, from the disconnect or from the
                // cancel checks, so only failures not caused by a cancel are logged.
                if (!cancelled) {
                    Log.w(TAG, "cannot expand " + id, e);
                }
                return null;
            } finally {
                // Set on every way out (return, cancel or exception), so isRunning turns false.
                finished = true;
            }
        }

        private Playlist fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check. A cancel that comes before this line is seen by
            // the check, and one that comes after finds the connection and disconnects it, so
            // either this method or cancel() catches it.
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                InputStream in = c.getInputStream();
                try {
                    // readText returns null only when the job is cancelled, and that becomes the
                    // same IOException as the check above.
                    String text = readText(in, this);
                    if (text == null) {
                        throw new IOException("cancelled");
                    }
                    // The remote file must follow the PlaylistLoader format; a parse error arrives
                    // as an IOException and fails the whole build.
                    return PlaylistLoader.fromJson(text);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() no longer finds this
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Stops build() at its next step and breaks off a running fetch. */
        public void cancel() {
            // Set before the disconnect, so when the broken fetch throws, build sees cancelled,
            // returns null and logs nothing.
            cancelled = true;
            // Read once into a local, because the worker may set the field to null between the
            // null check and disconnect().
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /** Created and not yet building. */
        public boolean isPending() {
            return !started;
        }

        /** Building. */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's private files. One instance serves
     * one load or one save; another thread may set state to CANCELLED, which stops a load.
     *
     * The file format, also that of a remote playlist entry:
     * {"id": ..., "name": ..., "ownerClassName": ..., "origin": "AUTOMATIC",
     * "shuffleMode": "SEQUENTIAL", "repeatMode": "OFF", other header fields when set,
     * "tracks": [{"uri": ..., "title": ..., "description": ..., "type": "asset|remote|live|playlist",
     * "artist", "album" and "year" when set}, ...]}
     */
    public static class PlaylistLoader implements Cancellable {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loading thread's
         * checks and state changes.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** After load(): when the file was last written, in epoch milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The raw file contents from load(), parsed later by readPlaylist. It stays null until a
         * load has finished reading, and stays null after a cancelled one.
         */
        private String text;

        /** For loading. */
        public PlaylistLoader() {
            // Leaves playlist null, so this instance is for load and readPlaylist only.
            this(null);
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; readPlaylist then makes the playlist of it. A cancel while reading
         * returns early, with nothing read.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            start();
            try {
                // getFileStreamPath names the same private file that openFileInput opens; it is
                // used only for the modification time.
                File file = context.getFileStreamPath(fileName);
                // A missing file throws FileNotFoundException here, which the catch below records
                // as FAILED before rethrowing.
                InputStream in = context.openFileInput(fileName);
                try {
                    timestamp = file.lastModified();
                    // A cancel during the read leaves text null. finish below then keeps
                    // CANCELLED, and a later readPlaylist throws.
                    text = readText(in, this);
                } finally {
                    in.close();
                }
                finish(LoaderState.DONE);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file load() read; IOException when it is not a playlist file. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Also the case after a cancelled or failed load.
            if (text == null) {
                throw new IOException("nothing loaded");
            }
            return fromJson(text);
        }

        /** Writes the playlist given to the constructor to the file, replacing it. */
        public void save(Context context, String fileName) throws IOException {
            start();
            try {
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // Writes the whole JSON as UTF-8 in one call; MODE_PRIVATE replaces any
                    // earlier contents of the file.
                    out.write(toJson(playlist).getBytes(UTF_8));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        @Override
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load or save ended in an error. */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Loading or saving. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void start() {
            // Moves on only from PENDING, so a CANCELLED set before the call stays, and readText
            // stops after its first chunk.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish(LoaderState end) {
            // CANCELLED is final: a later DONE or FAILED never overwrites it, so callers can tell
            // a cancel from a finished job.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        static Playlist fromJson(String text) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                // tracks, uri and type are required, because getJSONArray and getString throw
                // JSONException when they are missing.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"),
                            text(track, "description"), AudioItem.TrackType.parse(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.readHeader(json);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        static String toJson(Playlist playlist) throws IOException {
            try {
                JSONObject json = new JSONObject();
                playlist.writeHeader(json);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // type is written with word(), and the reader passes that form back to
                    // TrackType.parse.
                    track.put("type", item.type.word());
                    // org.json drops a key put with a null value, so unset artist, album and year
                    // are left out of the file.
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Indented by two spaces per level.
                return json.toString(2);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** A job that another thread may cancel while it reads. */
    interface Cancellable {
        boolean isCancelled();
    }

    /** Reads a stream to its end as UTF-8; null once the job is cancelled. */
    static String readText(InputStream in, Cancellable job) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 8 KB chunks, and the whole stream is held in memory until the end.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Checked only after a chunk arrives, so a read that blocks is not ended here; for
            // fetch, the disconnect in cancel() ends it.
            if (job.isCancelled()) {
                return null;
            }
            bytes.write(buffer, 0, n);
        }
        // Decoded once at the end, so a multi-byte character split across two chunks is still
        // decoded whole.
        return new String(bytes.toByteArray(), UTF_8);
    }
}
