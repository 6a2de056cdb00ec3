/*
 * A Playlist keeps an unmodifiable copy of its tracks, plus a current index and a play order that
 * next(), previous() and shuffle() move through under the repeat and shuffle modes.
 * PlaylistBuilder collects tracks from resource arrays or expands remote M3U playlists into their
 * entries, then build() produces the Playlist. PlaylistLoader writes a Playlist to a JSON file in
 * app storage and reads it back. Content comparisons use per-playlist signatures that are cached
 * in a shared weak map until reset() clears it.
 */
package com.cytavel.djsenorita.senorita;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tracks a screen plays, with its play order, repeat mode and current track. A playlist is
 * known by its id: the class name of the screen that owns it.
 */
public class Playlist extends PlaylistHeader {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSourceType { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or a track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Content signatures of playlists compared since the last reset. */
    private static final Map<Playlist, String> signatures = new WeakHashMap<Playlist, String>();

    public String id = "";
    public String key = "";
    public String name = "";
    /** The assets folder of the playlist's bundled tracks: its screen's simple name. */
    public String folder = "";
    public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeat = RepeatMode.OFF;
    /**
     * Any state other than Stopped counts as being on the track in isPlayingIndex.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** When the tracks were expanded from their sources; 0 if they never were. */
    long expandedTime;

    /**
     * The list is copied and wrapped as unmodifiable, so changes to the caller's list never reach
     * the playlist and a cached signature stays accurate.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: item indexes, used while the mode is SHUFFLE. */
    private int[] order;
    /**
     * The index is -1 while no track has been chosen.
     */
    private int index = -1;

    private Playlist(String id, String key, String name, List<AudioItem> items) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        // The folder is the part of the id after its last dot; for example,
        // "com.cytavel.djsenorita.senorita.Audio551263" gives "Audio551263". An id without a dot
        // gives the whole id.
        folder = id.substring(id.lastIndexOf('.') + 1);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Whether the arrays name an entry that must be expanded (a remote playlist), so that the
     * list goes through the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The loop stops at the shorter array, and a PLAYLIST entry with an empty file name does
        // not make the list expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the content of the playlists compared so far, so that they are compared afresh. */
    public static void reset() {
        synchronized (signatures) {
            signatures.clear();
        }
    }

    /**
     * A signature is one line per track, made of the type and the location, so titles and
     * descriptions do not affect comparisons. It is built on first use and then reused until
     * reset().
     */
    private static String signature(Playlist playlist) {
        synchronized (signatures) {
            String signature = signatures.get(playlist);
            if (signature == null) {
                StringBuilder text = new StringBuilder();
                for (AudioItem item : playlist.items) {
                    text.append(item.type).append(' ').append(item.location).append('\n');
                }
                signature = text.toString();
                signatures.put(playlist, signature);
            }
            return signature;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An index outside the list gives null rather than an exception.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        return isValidIndex(index) ? items.get(index).location : null;
    }

    /**
     * The index is not range-checked. An invalid one reads as no track, and next() moves from it
     * to the first track in play order while previous() moves to the last.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /** The current track's index, or -1 for none. */
    public int currentIndex() {
        return index;
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    /** Whether the track is the current one and the player is on it. */
    public boolean isPlayingIndex(int index) {
        return index == this.index && isValidIndex(index) && state != AudioService.PlaybackState.Stopped;
    }

    /**
     * Matching uses AudioItem.sameAs, and the first match wins when several tracks match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The location must match exactly, case included; the first such track wins.
     */
    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).location.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    /** The play order in force: the shuffled one in SHUFFLE mode, else the list's own. */
    private int[] playOrder() {
        if (mode == PlaylistMode.SHUFFLE) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * This returns the slot in the play order that holds the current index, or -1 when the index
     * is not in it, for example -1 itself.
     */
    private int position(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end a manual move, or ALL_TRACKS, starts over;
     * else the playlist stays and false is returned. A track that ends under ONE_TRACK stays.
     */
    public boolean next(AdvanceMode advance) {
        // Answers for an empty list, where playOrder would have no slot to move to.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends under ONE_TRACK keeps its index and returns true, so the caller plays
        // it again. A manual next moves on even under ONE_TRACK.
        if (advance == AdvanceMode.AUTOMATIC && repeat == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        int[] playOrder = playOrder();
        int position = position(playOrder) + 1;
        // Trace with three tracks in sequential order at index 2: the position becomes 3, which is
        // past the end. An automatic advance under OFF then returns false and leaves the index at
        // 2, while a manual advance or ALL_TRACKS wraps to track 0.
        if (position >= playOrder.length) {
            if (advance != AdvanceMode.MANUAL && repeat != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        index = playOrder[position];
        return true;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public void previous() {
        // The empty check matters here, because for an empty list the wrap would index slot -1.
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = position(playOrder) - 1;
        // From the first slot, or from no current track, the position is negative, so previous()
        // wraps to the last track in play order and never stops.
        index = playOrder[position >= 0 ? position : playOrder.length - 1];
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        // The current track is left out of the draw so it can be put first. Any other value, -1
        // included, matches no index, so then every track takes part.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != index) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        // The current track is put first only when it is valid, so the list always ends up with
        // exactly order.length entries to copy.
        if (isValidIndex(index)) {
            shuffled.add(0, index);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** The same playlist: the same owner. */
    public boolean isSameAs(Playlist other) {
        // Two playlists are the same when they have the same id, whatever tracks they hold.
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks. */
    public boolean isEqualTo(Playlist other) {
        // The id must match and the signatures must match; modes and the current index are not
        // compared.
        return isSameAs(other) && signature(this).equals(signature(other));
    }

    /** The same tracks in the same play order. */
    public boolean matches(Playlist other) {
        // The id is ignored here, and so are titles. A SEQUENTIAL playlist matches a SHUFFLE one
        // whose shuffled order is still the identity.
        return other != null && signature(this).equals(signature(other))
                && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Builds a playlist from a screen's arrays, expanding the remote playlists they name. */
    public static class PlaylistBuilder extends PlaylistHeader {

        public String key = "";
        public String id = "";
        public String name = "";
        public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These three flags are volatile because addTracks runs on a worker thread while other
         * threads poll isRunning, isPending and isCancelled or call cancel().
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;
        private long expandedTime;

        /** A builder named after the screen it is made in. */
        public PlaylistBuilder(Context context) {
            // Only an Activity supplies a title; built from any other Context, the name stays "".
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays as they stand. */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] typeNames = resources.getStringArray(types);
            String[] titleTexts = resources.getStringArray(titles);
            String[] descriptionTexts = resources.getStringArray(descriptions);
            String[] locations = resources.getStringArray(files);
            // The loop runs over the files array, so the titles, descriptions and types arrays
            // must each be at least as long, or it throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < locations.length; i++) {
                tracks.add(new AudioItem(locations[i], titleTexts[i], descriptionTexts[i], AudioItem.TrackType.of(typeNames[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each remote playlist among them replaced by the
         * tracks it lists. It runs on the caller's thread and stops early when cancelled; a
         * playlist that cannot be fetched fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Cancellation is checked between entries, so a cancel leaves the tracks added so
                // far and still sets expandedTime and finished.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A remote playlist adds every entry it lists, in the file's order, at the
                        // position of its own entry.
                        tracks.addAll(fetch(files[i], descriptions[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                expandedTime = System.currentTimeMillis();
            } catch (IOException e) {
                // Any IOException, a malformed URL included, marks the build failed, so build()
                // later returns null.
                failed = true;
            } finally {
                running = false;
                // finished is set in the finally block, even when a RuntimeException escapes, so
                // isPending() never turns true again after a run.
                finished = true;
            }
            return this;
        }

        /**
         * The tracks of an M3U playlist: a length of -1 marks a live stream, and relative
         * locations are taken from the playlist's own.
         */
        private List<AudioItem> fetch(String location, String description) throws IOException {
            List<AudioItem> listed = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                // A status other than 200 throws, which fails the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the read early, and the text read so far is still parsed, so a
                // cancelled build can keep a partial list.
                for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            String title = null;
            boolean live = false;
            // Each line is trimmed after the split on "\n", which also drops the "\r" of CRLF
            // files.
            for (String line : new String(text.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The duration is the text between "#EXTINF:" and the comma. For example,
                    // "#EXTINF:-1,Radio" marks a live stream titled "Radio", while
                    // "#EXTINF:215,Song" marks a file titled "Song".
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String track = new URL(new URL(location), line).toString();
                    if (title == null) {
                        // Without a preceding #EXTINF title, the last path segment of the resolved
                        // location is used as the title.
                        title = track.substring(track.lastIndexOf('/') + 1);
                    }
                    listed.add(new AudioItem(track, title, description,
                            live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                    // The title and live flag are reset so that an #EXTINF line applies only to
                    // the next entry.
                    title = null;
                    live = false;
                }
            }
            return listed;
        }

        public boolean isPending() {
            // The builder is pending only before addTracks has started and while it has not been
            // cancelled.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** The playlist, or null where expanding it failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The builder's key, id, name and collected tracks go to the playlist, along with its
            // header through copyHeader and its modes. The current index starts at -1.
            Playlist playlist = new Playlist(id, key, name, tracks);
            playlist.copyHeader(this);
            playlist.sourceType = sourceType;
            playlist.mode = mode;
            playlist.repeat = repeat;
            playlist.expandedTime = expandedTime;
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in app storage. The file's timestamp is the time
     * the playlist was expanded, or else the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The state goes from PENDING to RUNNING and then to DONE or FAILED. Only a caller setting
         * this public field makes it CANCELLED, after which begin() refuses to run.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * The check and the switch to RUNNING happen under the object's lock, so a cancel set
         * through the same lock cannot slip between them.
         */
        private boolean begin() {
            synchronized (this) {
                if (state == LoaderState.CANCELLED) {
                    return false;
                }
                state = LoaderState.RUNNING;
                return true;
            }
        }

        /** Reads the file; a missing one throws FileNotFoundException, a broken one IOException. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and without throwing.
            if (!begin()) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    // readLine drops line endings, so each line gets '\n' back before the text is
                    // handed to the JSON parser.
                    for (String line; (line = reader.readLine()) != null; ) {
                        text.append(line).append('\n');
                    }
                }
                JSONObject json = new JSONObject(text.toString());
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // location and type are required; title, description, artist, album and year
                    // fall back to "" when absent. An unknown type name makes valueOf throw
                    // IllegalArgumentException, which is reported as a broken file.
                    AudioItem item = new AudioItem(track.getString("location"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // id, key, sourceType, mode, repeat and timestamp are required as well; only name
                // is optional.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("key"), json.optString("name"), items);
                loaded.readHeader(json);
                loaded.sourceType = PlaylistSourceType.valueOf(json.getString("sourceType"));
                loaded.mode = PlaylistMode.valueOf(json.getString("mode"));
                loaded.repeat = RepeatMode.valueOf(json.getString("repeat"));
                timestamp = json.getLong("timestamp");
                loaded.expandedTime = timestamp;
                // The result is published only if no cancel arrived while the file was read, so a
                // cancelled load leaves getPlaylist() as it was and the state as CANCELLED.
                synchronized (this) {
                    if (state != LoaderState.CANCELLED) {
                        playlist = loaded;
                        state = LoaderState.DONE;
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * This is null until a load succeeds, unless a playlist was passed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist through a temporary file that then takes the file's name. */
        public void save(Context context, String filename) throws IOException {
            // save needs the playlist passed to the constructor; the no-argument loader has none
            // to write.
            if (!begin()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                // An expandedTime of 0 means the playlist was never expanded, so the save time is
                // written instead.
                json.put("timestamp", playlist.expandedTime > 0 ? playlist.expandedTime : System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("name", playlist.name);
                json.put("sourceType", playlist.sourceType.name());
                json.put("mode", playlist.mode.name());
                json.put("repeat", playlist.repeat.name());
                playlist.putHeader(json);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("tracks", tracks);
                File file = context.getFileStreamPath(filename);
                // The JSON goes to "<name>.tmp" first, and renameTo then replaces the file, so a
                // failed write leaves the previous file intact.
                File temp = new File(file.getPath() + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                // A save that succeeds sets DONE, even if a cancel arrived after begin().
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
