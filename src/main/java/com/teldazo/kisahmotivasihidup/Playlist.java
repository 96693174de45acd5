package com.teldazo.kisahmotivasihidup;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of audio items with the current index, shuffle and repeat modes and the shuffle order.
 * Built by Builder, read from and written to a JSON file by Loader, rebuilt from the resource
 * arrays by Expander.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Origin { AUTOMATIC }

    // AUTOMATIC: the track ended by itself; MANUAL: the user asked for another track.
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    // Bundled audio files live in this assets folder.
    static final String DEFAULT_AUDIO_FOLDER = "audio";

    public String id, name, description, imageUrl, category, extras, ownerClassName, audioFolder;
    public Origin origin = Origin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int position = -1;
    public long createdAt;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    // The playlist a finished load read from its file.
    public Playlist(Loader loader, Context context) {
        if (loader.json != null) {
            readJson(loader.json);
        }
        repair();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    // An invalid index leaves no current track.
    public void setCurrentIndex(int index) {
        position = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == position;
    }

    // The same playlist: the same id.
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    // A new random order of all indices.
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns the new index. A track that ended by
     * itself repeats under ONE_TRACK and, at the end of the order, wraps under ALL_TRACKS and
     * gives -1 under OFF (the index stays). A manual advance always wraps.
     */
    public int next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        boolean automatic = (mode == AdvanceMode.AUTOMATIC);
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return position;
        }
        int step = orderOf(position) + 1;
        if (step >= count) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = 0;
        }
        position = indexAt(step);
        return position;
    }

    // Moves to the previous track in play order, wrapping from the first to the last.
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int step = orderOf(position) - 1;
        position = indexAt(step < 0 ? count - 1 : step);
        return position;
    }

    // Where index stands in play order, -1 when it is not a track.
    private int orderOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int step) {
        return shuffling() ? shuffleOrder.get(step) : step;
    }

    // True while shuffling; makes a new order when the kept one does not fit the items.
    private boolean shuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (!isPermutation(shuffleOrder)) {
            shuffle();
        }
        return true;
    }

    private boolean isPermutation(ArrayList<Integer> order) {
        if (order == null || order.size() != size()) {
            return false;
        }
        boolean[] seen = new boolean[order.size()];
        for (Integer i : order) {
            if (i == null || !isValidIndex(i) || seen[i]) {
                return false;
            }
            seen[i] = true;
        }
        return true;
    }

    // Drops a current index past the items and a shuffle order that does not fit them.
    private void repair() {
        setCurrentIndex(position);
        if (shuffleOrder != null && !isPermutation(shuffleOrder)) {
            shuffleOrder = null;
        }
    }

    // Puts the playlist the manager hands out back into a consistent state.
    public static void checkConsistency() {
        Playlist loaded = Audio485667_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
            loaded.repair();
        }
    }

    // Whether this app keeps its playlist in a file and rebuilds it from resources.
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("description", description)
                .put("imageUrl", imageUrl).put("category", category).put("extras", extras)
                .put("ownerClassName", ownerClassName).put("audioFolder", audioFolder)
                .put("origin", origin).put("shuffleMode", shuffleMode)
                .put("repeatMode", repeatMode).put("position", position)
                .put("createdAt", createdAt);
        JSONArray list = new JSONArray();
        for (int i = 0; i < size(); i++) {
            AudioItem item = items.get(i);
            list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type));
        }
        json.put("items", list);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    private void readJson(JSONObject json) {
        id = text(json, "id");
        name = text(json, "name");
        description = text(json, "description");
        imageUrl = text(json, "imageUrl");
        category = text(json, "category");
        extras = text(json, "extras");
        ownerClassName = text(json, "ownerClassName");
        String folder = text(json, "audioFolder");
        audioFolder = (folder != null ? folder : DEFAULT_AUDIO_FOLDER);
        origin = constant(Origin.class, text(json, "origin"), Origin.AUTOMATIC);
        shuffleMode = constant(ShuffleMode.class, text(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
        repeatMode = constant(RepeatMode.class, text(json, "repeatMode"), RepeatMode.OFF);
        position = json.optInt("position", -1);
        createdAt = json.optLong("createdAt");
        JSONArray list = json.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) {
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = text(o, "uri");
                b.title = text(o, "title");
                b.description = text(o, "description");
                b.artist = text(o, "artist");
                b.album = text(o, "album");
                b.year = text(o, "year");
                b.type = constant(AudioItem.Type.class, text(o, "type"), AudioItem.Type.LOCAL_ASSET);
                items.add(b.build());
            }
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i, -1));
            }
        }
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    static <E extends Enum<E>> E constant(Class<E> type, String name, E fallback) {
        try {
            return name != null ? Enum.valueOf(type, name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Collects the fields of a new playlist; build() makes it. Bundled files are looked up under
     * the "audio" assets folder.
     */
    public static class Builder {
        public enum State { INITIAL, CANCELLED, COMPLETE }

        public State state = State.INITIAL;
        public String id, name, description, imageUrl, category, extras, ownerClassName;
        public Origin origin = Origin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long createdAt;
        public ArrayList<AudioItem> items;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.description = description;
            p.imageUrl = imageUrl;
            p.category = category;
            p.extras = extras;
            p.ownerClassName = ownerClassName;
            p.audioFolder = DEFAULT_AUDIO_FOLDER;
            p.origin = origin;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.createdAt = (createdAt != 0L ? createdAt : System.currentTimeMillis());
            if (items != null) {
                p.items = new ArrayList<>(items);
            }
            return p;
        }
    }

    /**
     * Writes a playlist as JSON with the time of writing ("timestamp"), or reads one back from
     * the app's files; new Playlist(loader, context) then gives the playlist read.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED, FAILED }

        public volatile State state = State.PENDING;
        // When the file was written, in milliseconds.
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Loader() {
            this(null);
        }

        // A loader that writes this playlist.
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                JSONObject data = playlist.toJson().put("timestamp", timestamp);
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file; throws FileNotFoundException when it is missing and ends FAILED when
         * it cannot be read or is no JSON object. A cancelled loader reads nothing.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    data.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject read = new JSONObject(data.toString("UTF-8"));
                timestamp = read.optLong("timestamp");
                json = read;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from the four resource arrays (file names, titles, descriptions and
     * AudioItem.Type names), all of the same length. A cancelled expander builds nothing.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED, FAILED }

        public volatile State state = State.PENDING;
        private volatile boolean cancelled; // kept, so a later state change cannot undo a cancel
        public final String id, name;
        public String description, imageUrl, category, extras;
        private String[] files, titles, descriptions, types;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander withTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // The playlist, or null when cancelled or when the arrays do not fit together.
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            int count = (files != null ? files.length : -1);
            if (titles == null || descriptions == null || types == null || titles.length != count
                    || descriptions.length != count || types.length != count) {
                state = State.FAILED;
                return null;
            }
            ArrayList<AudioItem> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = files[i];
                b.title = titles[i];
                b.description = descriptions[i];
                b.type = constant(AudioItem.Type.class, types[i], null);
                if (b.type == null) {
                    state = State.FAILED;
                    return null;
                }
                list.add(b.build());
            }
            Builder b = new Builder(null);
            b.id = id;
            b.name = name;
            b.description = description;
            b.imageUrl = imageUrl;
            b.category = category;
            b.extras = extras;
            b.items = list;
            Playlist p = b.build();
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return p;
        }
    }
}
