package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a play order (sequential or shuffled) and a current track. List indices
 * never change with the play order: rows, menu item ids and TRACK_INDEX extras use them.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /** MANUAL is a user's next; TRACK_ENDED is the player's own advance at the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id = "";
    public String title = "";
    /** The asset folder that holds the playlist's bundled tracks. */
    public String folder = "";
    public String description = "";
    public String imageUri = "";
    public String category = "";
    public String language = "";
    public String genre = "";
    public String author = "";
    public String imageUrl = "";
    public String audioStorage = "";
    public String fileStorage = "";
    public boolean networkAvailable;
    public String networkSettings = "";
    public int trackIndex = -1;
    public int trackOffset;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** When the playlist's content was built (ms), kept through saving and loading. */
    long timestamp;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: list indices. */
    private int[] order = new int[0];
    /**
     * -1 when no track is current; setCurrentIndex only ever stores -1 or a valid list index.
     */
    private int currentIndex = -1;

    /**
     * Replaces the tracks and resets the play order to list order, shuffled under SHUFFLE; the
     * current index is not touched.
     */
    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // order holds each list index once, one entry per track.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so no row is current when nothing is.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity, not equality: an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with the uri wins; a null uri finds none.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Same by id alone; a null id matches nothing.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean contentEquals(Object object) {
        if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order, not playOrder(): two SEQUENTIAL playlists that play alike
        // still differ here if one was shuffled before.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Called before playlists are compared; the comparison needs nothing prepared. */
    public static void prepare() {
    }

    /** Draws a new random play order. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            indices.add(i);
        }
        // Each call draws afresh; the current track is not kept first.
        Collections.shuffle(indices);
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /** The position of the current track in the play order, or -1. */
    private int currentPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Under SEQUENTIAL a sorted copy is played, so the stored shuffle survives a switch back to
     * SHUFFLE.
     */
    private List<Integer> playOrder() {
        List<Integer> list = new ArrayList<>();
        for (int index : order) {
            list.add(index);
        }
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. At the first
     * track it wraps to the last when repeat is ALL_TRACKS, otherwise it stays there.
     */
    public int previous() {
        List<Integer> play = playOrder();
        if (play.isEmpty()) {
            return -1;
        }
        // -1 when no track is current, which moves to the last track in play order.
        int position = play.indexOf(currentIndex);
        // Sequential 0,1,2 at track 0 stays at 0, or goes to 2 under ALL_TRACKS.
        if (position > 0) {
            currentIndex = play.get(position - 1);
        } else if (position == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = play.get(play.size() - 1);
        }
        return currentIndex;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or returns
     * -1 past the last track unless repeat is ALL_TRACKS, which wraps to the first. A track that
     * ended under ONE_TRACK repeat stays current.
     */
    public int next(AdvanceReason reason) {
        List<Integer> play = playOrder();
        if (play.isEmpty()) {
            return -1;
        }
        // Only the player's own advance repeats the track; a user's next still moves on under
        // ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // -1 when no track is current, so position + 1 is 0 and play starts at the first track.
        int position = play.indexOf(currentIndex);
        if (position + 1 < play.size()) {
            currentIndex = play.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = play.get(0);
        } else {
            // Past the end the current index is kept, so the last track stays current.
            return -1;
        }
        return currentIndex;
    }

    /** True when an entry is a podcast feed with a file, so the playlist must be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The arrays are read in parallel, up to the shorter one.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromValue(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the parallel string arrays of a screen: on the main thread from
     * resources, or on a manager's worker thread with its feeds expanded.
     */
    public static class PlaylistExpander {
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, FAILED = 3, CANCELLED = 4;
        /**
         * Connect and read timeout of a feed request (ms): a feed that stalls fails, and a cancel
         * waits no longer than this for the feed's next tag.
         */
        private static final int TIMEOUT_MS = 15000;

        public String path = "";
        public String id = "";
        public String title = "";
        public String description = "";
        public String imageUri = "";
        public String category = "";
        public String language = "";
        public String genre = "";
        public String author = "";
        public String imageUrl = "";
        public String audioStorage = "";
        public String fileStorage = "";
        public boolean networkAvailable;
        public String networkSettings = "";
        public int trackIndex = -1;
        public int trackOffset;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile: cancel() writes it from the main thread while expand reads it on the worker.
         */
        private volatile int state = PENDING;

        /** The activity side: the playlist takes the screen's title. */
        public PlaylistExpander(Context context) {
            // Any other Context, or an untitled activity, leaves the title empty.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            addEntries(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId), false);
            // The expander is DONE on return: feeds are not fetched here, only added as entries.
            state = DONE;
            return this;
        }

        /** Runs on a worker thread: each feed entry is fetched and replaced by its episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            addEntries(files, titles, descriptions, types, true);
            // Only RUNNING becomes DONE, so a FAILED or CANCELLED expansion keeps that state.
            if (state == RUNNING) {
                state = DONE;
            }
            return this;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
            // A cancel stops before the next entry; tracks added so far stay.
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                // An empty file skips the entry; the other arrays still line up by index.
                if (files[i].length() == 0) {
                    continue;
                }
                AudioItem.TrackType trackType = AudioItem.TrackType.fromValue(at(types, i));
                if (expandFeeds && trackType == AudioItem.TrackType.FEED) {
                    // One feed that cannot be had fails the whole expansion, so the caller keeps
                    // the playlist it has rather than one with a feed's episodes missing.
                    if (!addEpisodes(files[i]) && state == RUNNING) {
                        state = FAILED;
                    }
                    continue;
                }
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
            }
        }

        /**
         * Fetches an RSS feed and adds one url track per item with an enclosure: the item's title
         * and description, the channel's title as album. False when the feed cannot be fetched
         * or parsed.
         */
        private boolean addEpisodes(String feedUrl) {
            HttpURLConnection request = null;
            try {
                request = (HttpURLConnection) new URL(feedUrl).openConnection();
                request.setConnectTimeout(TIMEOUT_MS);
                request.setReadTimeout(TIMEOUT_MS);
                List<AudioItem> episodes = new ArrayList<>();
                String album = "";
                AudioItem episode = null;
                try (InputStream in = request.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    // A cancel from the main thread is seen here, between the feed's tags.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == RUNNING; event = parser.next()) {
                        // Only the tags of RSS itself: namespaced ones (itunes:title...) are
                        // skipped, and so are texts, which have no namespace.
                        if (!"".equals(parser.getNamespace())) {
                            continue;
                        }
                        String name = parser.getName();
                        if (event == XmlPullParser.END_TAG) {
                            if ("item".equals(name)) {
                                // Closing an item returns to channel level, so a later title is
                                // checked as the channel's.
                                episode = null;
                            }
                        } else if ("item".equals(name)) {
                            // Added at once; its uri stays empty unless an enclosure sets it.
                            episode = new AudioItem("", "", "", AudioItem.TrackType.URL);
                            episodes.add(episode);
                        } else if (episode == null) {
                            // The channel's own title, not the title of its image.
                            if ("title".equals(name) && parser.getDepth() == 3) {
                                album = parser.nextText().trim();
                            }
                        } else if ("title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        } else if ("enclosure".equals(name) && parser.getAttributeValue(null, "url") != null) {
                            // The last enclosure of an item wins.
                            episode.uri = parser.getAttributeValue(null, "url").trim();
                        }
                    }
                }
                // An item without an enclosure has nothing to play.
                for (AudioItem item : episodes) {
                    if (item.uri.length() > 0) {
                        // Set after parsing, so a channel title placed after the items still
                        // applies.
                        item.album = album;
                        items.add(item);
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (request != null) {
                    request.disconnect();
                }
            }
        }

        private static String at(String[] values, int index) {
            // Shorter titles, descriptions or types arrays read as empty past their end.
            return index < values.length ? values[index] : "";
        }

        /** The playlist, or null when the expansion failed as a whole. */
        public Playlist build() {
            // A CANCELLED expansion still builds, with the tracks added before the cancel.
            if (state == FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.category = category;
            playlist.language = language;
            playlist.genre = genre;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.audioStorage = audioStorage;
            playlist.fileStorage = fileStorage;
            playlist.networkAvailable = networkAvailable;
            playlist.networkSettings = networkSettings;
            playlist.trackIndex = trackIndex;
            playlist.trackOffset = trackOffset;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The build time becomes the timestamp that storage saves and loads unchanged.
            playlist.timestamp = System.currentTimeMillis();
            // setItems copies the tracks, so the built playlist does not change with the
            // expander's list.
            playlist.setItems(items);
            return playlist;
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir: its fields, its items and the
     * time its content was built.
     */
    public static class PlaylistStorage {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Read by load between chunks, so setting it from another thread stops the read.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the stored playlist's content was built (ms). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a file that is not a playlist fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && state == LoadState.RUNNING; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist loaded = new Playlist();
                // id, both modes, timestamp and items are required: one missing throws
                // JSONException and the load fails. Other fields read as empty when absent.
                loaded.id = json.getString("id");
                loaded.title = json.optString("title");
                loaded.folder = json.optString("folder");
                loaded.description = json.optString("description");
                loaded.imageUri = json.optString("imageUri");
                loaded.category = json.optString("category");
                loaded.language = json.optString("language");
                loaded.genre = json.optString("genre");
                loaded.author = json.optString("author");
                loaded.imageUrl = json.optString("imageUrl");
                // An unknown mode or track type name throws IllegalArgumentException, caught below
                // as a failed load.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.timestamp = json.getLong("timestamp");
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.getString("uri"), object.optString("title"),
                            object.optString("description"), AudioItem.TrackType.valueOf(object.getString("type")));
                    item.artist = object.optString("artist");
                    item.album = object.optString("album");
                    item.year = object.optString("year");
                    items.add(item);
                }
                // setItems shuffles anew under SHUFFLE; the play order is not saved, so it is not
                // restored.
                loaded.setItems(items);
                // A load cancelled meanwhile keeps the previous playlist and timestamp.
                if (state == LoadState.RUNNING) {
                    playlist = loaded;
                    timestamp = loaded.timestamp;
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A parse failure sets FAILED rather than throwing; only a missing or unreadable
                // file throws.
                state = LoadState.FAILED;
            }
        }

        /** Writes a temporary file, then renames it, so a reader never sees half a playlist. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("description", playlist.description)
                        .put("imageUri", playlist.imageUri)
                        .put("category", playlist.category)
                        .put("language", playlist.language)
                        .put("genre", playlist.genre)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp);
                JSONArray array = new JSONArray();
                // Only these fields are saved: storage, network, track index and offset, type and
                // state are not, and load leaves them at their defaults.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces a temporary file left by an earlier failed save.
                try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // A failed rename keeps the old file, if any, and fails the save.
            if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename))) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write " + filename);
            }
            // timestamp changes only once the new file is in place.
            timestamp = playlist.timestamp;
            state = LoadState.DONE;
        }

        /**
         * Null until a load succeeds, unless a playlist was given to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
