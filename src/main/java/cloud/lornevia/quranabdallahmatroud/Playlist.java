/*
 * Holds a screen's episode list with its feed details, play settings and a current index, and
 * moves that index for next and previous under the repeat and shuffle rules. Builder fills one
 * from a JSON asset and records it in builtPlaylists by id. FileStore writes and reads the same
 * JSON in app-private files. Expander fetches RSS feeds and plain entries, then copies the play
 * settings and screen names from the built playlist with the same id. Builder.build must therefore
 * run before Expander.build, or the expanded copy gets only the defaults.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The episodes of a podcast screen and the position in them. Built from the embedded asset
 * (Builder), from the saved file (FileStore) or from the feed (Expander); all three copies of one
 * screen's playlist carry the same id.
 */
public class Playlist {
    /**
     * Namespace of the itunes:image, itunes:author and itunes:duration elements; with namespace
     * processing on, plain RSS elements have the empty namespace instead.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * The last playlist built by a Builder for each id. An Expander, given only the id, takes the
     * play settings and the detail screen from it.
     */
    private static final Map<String, Playlist> builtPlaylists = new HashMap<>();

    /**
     * Picks the next track when the play order is SHUFFLE.
     */
    private static volatile Random random = new Random();

    /**
     * Shared by every copy of one screen's playlist; isSamePlaylist compares only this.
     */
    public String id;
    /**
     * The asset path for a built playlist, the first feed URL read for an expanded one.
     */
    public String source;
    /**
     * Split from resourcePath by the Builder; an expanded playlist leaves fileName and folder
     * null.
     */
    public String fileName;
    public String folder;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /**
     * Loads and builds replace the list as a whole; the copies share the AudioItem objects but not
     * the list.
     */
    public List<AudioItem> items = new ArrayList<>();
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public Ordering ordering = Ordering.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The name as configured; activityClassName and activityName are derived from it by
     * setDetailClassName.
     */
    public String detailClassName;
    public String activityClassName;
    public String activityName;
    /**
     * Not saved or copied, so every new Playlist starts Stopped.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; next, previous and setCurrentIndex only store -1 or an index that
     * is valid at that moment.
     */
    private volatile int currentIndex = -1;

    public enum PlayOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Ordering {
        MANUAL
    }

    /**
     * What moves the playlist on: the user (MANUAL) or the end of a track. ONE_TRACK repeats only
     * on TRACK_COMPLETED.
     */
    public enum AdvanceTrigger {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * Used by the builders and FileStore, which fill the fields directly.
     */
    private Playlist() {
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(FileStore store, Context context) {
        // The fields are copied, not the store's object, so a later load into the same store
        // leaves this playlist alone; currentIndex stays -1.
        copyFrom(store.playlist);

        // A file saved without the derived names gets them rebuilt from detailClassName and this
        // app's package.
        if (activityClassName == null || activityName == null) {
            setDetailClassName(context.getPackageName(), detailClassName);
        }
    }

    /**
     * True when the playlist can be fetched from its feed (the network may be used); otherwise
     * the one embedded in the APK is shown.
     */
    public static boolean isExpandable(Context context) {
        // The context is not used; the answer depends only on whether a network is connected right
        // now.
        return NetworkChecker.isNetworkAllowed();
    }

    /**
     * Starts a new random sequence for SHUFFLE.
     */
    public static void initialize() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0, n = items.size(); i < n; i++) {
            // Matches with ObjectUtils.equal, so a null uri finds the first item whose uri is
            // null.
            if (ObjectUtils.equal(uri, items.get(i).uri)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, index -1 would match when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 items, both 5 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns its index, or -1 (index unchanged) at the end of the
     * list with repeat OFF. ONE_TRACK stays on the track when it completed; moved by hand it wraps
     * like ALL_TRACKS. SHUFFLE picks another track at random.
     */
    public synchronized int next(AdvanceTrigger trigger) {
        final int n = items.size();
        if (n == 0) {
            return -1;
        }

        // Only a completed track is replayed under ONE_TRACK; a manual next falls through and
        // wraps like ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == AdvanceTrigger.TRACK_COMPLETED && isValidIndex(currentIndex)) {
            return currentIndex;
        }

        int index;
        // With a single track, shuffle has no other track to pick, so the sequential path below
        // either ends or wraps to 0.
        if (playOrder == PlayOrder.SHUFFLE && n > 1) {
            index = randomOtherIndex(n);
        } else {
            // From -1 (no current track) this starts at 0. Example with 5 items: 4 + 1 = 5 passes
            // the end, so OFF returns -1 and keeps 4, while ONE_TRACK and ALL_TRACKS wrap to 0.
            index = currentIndex + 1;
            if (index >= n) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                index = 0;
            }
        }

        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index, or -1 (index unchanged) at the start of
     * the list with repeat OFF; otherwise it wraps to the last track. SHUFFLE picks another track
     * at random.
     */
    public synchronized int previous() {
        final int n = items.size();
        if (n == 0) {
            return -1;
        }

        int index;
        if (playOrder == PlayOrder.SHUFFLE && n > 1) {
            index = randomOtherIndex(n);
        } else {
            // No current track counts as index 0. Example with 5 items: current 0 gives -1, so OFF
            // returns -1 and the repeat modes go to 4; current 3 gives 2.
            index = (currentIndex == -1 ? 0 : currentIndex) - 1;
            if (index < 0) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                index = n - 1;
            }
        }

        currentIndex = index;
        return index;
    }

    /**
     * True for another copy (loaded, expanded or embedded) of the same screen's playlist.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    private int randomOtherIndex(int n) {
        if (!isValidIndex(currentIndex)) {
            // With no valid current track, any of the n tracks may be picked.
            return random.nextInt(n);
        }

        // One of the n - 1 other tracks
        final int index = random.nextInt(n - 1);
        // Steps over the current index. Example: n = 5 and current 2: nextInt(4) gives 0 to 3,
        // where 2 and 3 become 3 and 4, so 0, 1, 3 and 4 are equally likely and 2 never comes.
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * Copies the saved fields only; currentIndex and playbackState keep their values.
     */
    private void copyFrom(Playlist other) {
        id = other.id;
        source = other.source;
        fileName = other.fileName;
        folder = other.folder;
        title = other.title;
        description = other.description;
        imageUrl = other.imageUrl;
        author = other.author;
        link = other.link;
        // A new list, so adding or removing items in one playlist does not show in the other.
        items = new ArrayList<>(other.items);
        playOrder = other.playOrder;
        ordering = other.ordering;
        repeatMode = other.repeatMode;
        detailClassName = other.detailClassName;
        activityClassName = other.activityClassName;
        activityName = other.activityName;
    }

    /**
     * Sets the episode screen's class and, from it, the full class name and the simple name by
     * which the episode screen recognises a playlist it started. A name without a package is taken
     * to be in the app's package.
     */
    private void setDetailClassName(String packageName, String className) {
        detailClassName = className;

        if (className == null) {
            activityClassName = null;
            activityName = null;
            return;
        }

        // Example with package p.q: ".EpisodeActivity" and "EpisodeActivity" both become
        // p.q.EpisodeActivity, while "x.y.Z" is kept as it is.
        if (className.startsWith(".")) {
            activityClassName = packageName + className;
        } else if (className.indexOf('.') < 0) {
            activityClassName = packageName + "." + className;
        } else {
            activityClassName = className;
        }
        // The part after the last dot, e.g. EpisodeActivity from p.q.EpisodeActivity.
        activityName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
    }

    /**
     * The JSON that FileStore writes and the embedded asset holds.
     */
    private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
        // JSONObject.put with a null value stores nothing, so null fields and enums are left out
        // of the file; fromJson reads them back as null or as the enum default.
        final JSONObject json = new JSONObject();
        json.put("id", playlist.id);
        json.put("source", playlist.source);
        json.put("fileName", playlist.fileName);
        json.put("folder", playlist.folder);
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("imageUrl", playlist.imageUrl);
        json.put("author", playlist.author);
        json.put("link", playlist.link);
        json.put("playOrder", playlist.playOrder != null ? playlist.playOrder.name() : null);
        json.put("ordering", playlist.ordering != null ? playlist.ordering.name() : null);
        json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
        json.put("detailClassName", playlist.detailClassName);
        json.put("activityClassName", playlist.activityClassName);
        json.put("activityName", playlist.activityName);
        // Every file gets a timestamp, because FileStore.load requires one.
        json.put("timestamp", timestamp);

        final JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
            final JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("date", item.date);
            itemJson.put("duration", item.duration);
            itemJson.put("type", item.type != null ? item.type.name() : null);
            array.put(itemJson);
        }
        json.put("items", array);

        return json;
    }

    /**
     * Fills the playlist from the JSON; a missing item list or an unknown enum name is an error.
     */
    private static void fromJson(JSONObject json, Playlist playlist) throws JSONException {
        // Fields are set one by one, so an error part-way leaves the earlier fields already
        // changed; items are replaced only after the whole list has been read.
        try {
            playlist.id = getString(json, "id");
            playlist.source = getString(json, "source");
            playlist.fileName = getString(json, "fileName");
            playlist.folder = getString(json, "folder");
            playlist.title = getString(json, "title");
            playlist.description = getString(json, "description");
            playlist.imageUrl = getString(json, "imageUrl");
            playlist.author = getString(json, "author");
            playlist.link = getString(json, "link");
            // A missing key falls back to the default name; an unknown name makes valueOf throw,
            // which is turned into a JSONException below.
            playlist.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            playlist.ordering = Ordering.valueOf(json.optString("ordering", Ordering.MANUAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.detailClassName = getString(json, "detailClassName");
            playlist.activityClassName = getString(json, "activityClassName");
            playlist.activityName = getString(json, "activityName");

            // Throws when items is missing or not an array, which fails the whole read.
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0, n = array.length(); i < n; i++) {
                final JSONObject itemJson = array.getJSONObject(i);
                final String typeName = getString(itemJson, "type");
                final AudioItem item = new AudioItem(getString(itemJson, "uri"), getString(itemJson, "title"),
                        getString(itemJson, "description"),
                        typeName != null ? AudioItem.Type.valueOf(typeName) : AudioItem.Type.FILE);
                item.album = getString(itemJson, "album");
                item.artist = getString(itemJson, "artist");
                item.date = getString(itemJson, "date");
                // A missing or non-numeric duration gives 0.
                item.duration = itemJson.optInt("duration", 0);
                items.add(item);
            }
            playlist.items = items;
        } catch (IllegalArgumentException e) {
            // Callers then have a single exception type to handle for bad content.
            throw new JSONException("Unknown value in playlist: " + e.getMessage());
        }
    }

    /**
     * The string value, or null when the name is absent or JSON null.
     */
    private static String getString(JSONObject json, String name) {
        // isNull covers both an absent name and a JSON null; any other value comes back as text,
        // e.g. a number as its digits.
        return json.isNull(name) ? null : json.optString(name, null);
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; closing it is the caller's job.
     */
    private static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Makes the playlist of a screen: its content from the embedded asset at resourcePath
     * (loadFromResources), its settings from the public fields.
     */
    public static class Builder {
        /**
         * Asset path of the JSON file, and also the playlist id: two screens with the same path
         * share an id and one builtPlaylists entry.
         */
        public String resourcePath;
        /**
         * These three settings, not the ones stored in the asset, go into the built playlist.
         */
        public Ordering ordering = Ordering.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;
        private final String packageName;
        /**
         * Holds what the asset contained; build copies only its title, description, image, author,
         * link and items.
         */
        private final Playlist loaded = new Playlist();

        public Builder(Context context) {
            // Only the package name is kept, for the fallback id and the derived class names.
            packageName = context.getPackageName();
        }

        /**
         * Reads the asset at resourcePath, in the JSON that FileStore writes. An asset that is
         * missing or unreadable leaves the builder without items.
         */
        public Builder loadFromResources(Context context) {
            InputStream in = null;
            try {
                in = context.getAssets().open(resourcePath);
                // The whole asset is read into memory before parsing; a JSON error part-way can
                // leave loaded partly filled.
                fromJson(new JSONObject(readText(in)), loaded);
            } catch (IOException | JSONException e) {
                // The error is printed and swallowed, so build still works, with whatever loaded
                // holds.
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return this;
        }

        /**
         * The id comes from resourcePath, so every playlist of the screen (embedded, loaded or
         * expanded) gets the same one.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            // Without resourcePath the package name becomes the id.
            playlist.id = (resourcePath != null ? resourcePath : packageName);
            playlist.source = resourcePath;

            if (resourcePath != null) {
                final int slash = resourcePath.lastIndexOf('/');
                // Example: "playlists/main.json" gives folder "playlists" and file "main.json";
                // "main.json" and "/main.json" (slash -1 or 0) give no folder and file
                // "main.json".
                playlist.folder = (slash > 0 ? resourcePath.substring(0, slash) : null);
                playlist.fileName = resourcePath.substring(slash + 1);
            }

            playlist.title = loaded.title;
            playlist.description = loaded.description;
            playlist.imageUrl = loaded.imageUrl;
            playlist.author = loaded.author;
            playlist.link = loaded.link;
            playlist.items = new ArrayList<>(loaded.items);
            playlist.ordering = ordering;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // Done here, so the derived class names use this app's package.
            playlist.setDetailClassName(packageName, detailClassName);

            synchronized (builtPlaylists) {
                // Replaces any earlier playlist with this id, so Expander.build copies these
                // settings; both sides lock the map.
                builtPlaylists.put(playlist.id, playlist);
            }

            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory.
     */
    public static class FileStore {
        public enum LoadState {
            PENDING,
            RUNNING,
            LOADED,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved (System.currentTimeMillis()).
         */
        public long timestamp;
        /**
         * A fresh Playlist that load fills, or the caller's playlist that save writes;
         * Playlist(FileStore, Context) copies from it.
         */
        private final Playlist playlist;

        /**
         * A store to load into.
         */
        public FileStore() {
            playlist = new Playlist();
        }

        /**
         * A store that saves this playlist.
         */
        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one or bad
         * JSON IOException; both leave the state FAILED. A cancelled load reads nothing more.
         */
        public void load(Context context, String name) throws IOException {
            // A store cancelled before load keeps CANCELLED and returns without reading or
            // throwing.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;

            InputStream in = null;
            try {
                in = context.openFileInput(name);
                final String text = readText(in);

                // A cancel during the read returns with nothing parsed; the finally block still
                // closes the stream.
                if (isCancelled()) {
                    return;
                }

                final JSONObject json = new JSONObject(text);
                fromJson(json, playlist);
                // A file without a timestamp fails the same way as bad JSON.
                timestamp = json.getLong("timestamp");

                // A cancel that came during parsing keeps CANCELLED, even though the playlist has
                // been filled by then.
                if (state == LoadState.RUNNING) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                failUnlessCancelled();
                // Wrapped so callers handle only IOException; a FileNotFoundException from
                // openFileInput takes the branch below unchanged.
                throw new IOException("Bad playlist file " + name, e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist, with the save time as timestamp.
         */
        public void save(Context context, String name) throws IOException {
            final long saveTime = System.currentTimeMillis();
            final byte[] bytes;

            try {
                // The bytes are built, indented by 2, before the file is opened, so a JSON failure
                // leaves the existing file as it was.
                bytes = toJson(playlist, saveTime).toString(2).getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + name, e);
            }

            final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            // Set only after the write succeeds.
            timestamp = saveTime;
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                // A cancel wins over a failure, so the state stays CANCELLED.
                state = LoadState.FAILED;
            }
        }
    }

    /**
     * Turns the entries of a screen's track arrays into a playlist: an entry of type "podcast" is
     * a feed whose RSS items become the episodes, any other entry is one item of its own type.
     */
    public static class Expander {
        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Goes from PENDING to RUNNING in addTracks, then to DONE or FAILED; cancel() sets
         * CANCELLED from any state, and moveState never leaves it.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        /**
         * Used both to find the Builder's playlist in build and as the expanded playlist's id.
         */
        private final String id;
        /**
         * The given title, or the first feed's channel title when the given one is null.
         */
        private String title;
        /**
         * The first feed URL that was read completely.
         */
        private String source;
        /**
         * Entries in array order, with each feed's episodes in place of its entry.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The feed being fetched, disconnected by cancel().
         */
        private volatile HttpURLConnection connection;

        /**
         * title may be null; parseFeed then fills it in from the first feed.
         */
        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Stops a running expansion; build() then returns null.
         */
        public void cancel() {
            // Takes the same lock as moveState, so a cancel never falls between its check and its
            // set; after this, moves out of RUNNING fail.
            synchronized (this) {
                state = ExpandState.CANCELLED;
            }

            // Disconnecting makes a blocked connect or read in expandFeed throw, and addTracks
            // does not count that as a failure.
            final HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * Fetches the feeds among the entries (on the calling thread). A feed that cannot be read
         * or parsed leaves the state FAILED.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs once: a second call, or a call after cancel(), returns at once.
            if (!moveState(ExpandState.PENDING, ExpandState.RUNNING)) {
                return this;
            }

            // files sets the count; titles, descriptions and types may be shorter or null, and
            // valueAt then gives null. A cancel stops the loop before the next entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.Type type = toType(valueAt(types, i));

                if (type == AudioItem.Type.PODCAST) {
                    try {
                        expandFeed(files[i], valueAt(titles, i));
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel() ends a fetch with an exception too; that is no failure
                        if (moveState(ExpandState.RUNNING, ExpandState.FAILED)) {
                            e.printStackTrace();
                        }
                        // Stops at the first feed that fails; build then returns null, so the
                        // items gathered so far are not used.
                        return this;
                    }
                } else {
                    // The entry's file becomes the item's uri as it is, without any fetch.
                    items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), type));
                }
            }

            // Fails when cancel() came first, leaving CANCELLED.
            moveState(ExpandState.RUNNING, ExpandState.DONE);
            return this;
        }

        /**
         * The expanded playlist with the id given, or null when the expansion failed, was
         * cancelled or did not run. Play settings and the detail screen come from the playlist the
         * Builder last built with this id.
         */
        public Playlist build() {
            if (state != ExpandState.DONE) {
                return null;
            }

            final Playlist playlist = new Playlist();
            final Playlist built;
            synchronized (builtPlaylists) {
                // Null when no Builder has built this id yet: the playlist then keeps the default
                // play settings and has no detail screen.
                built = builtPlaylists.get(id);
            }

            if (built != null) {
                playlist.ordering = built.ordering;
                playlist.playOrder = built.playOrder;
                playlist.repeatMode = built.repeatMode;
                playlist.detailClassName = built.detailClassName;
                playlist.activityClassName = built.activityClassName;
                playlist.activityName = built.activityName;
            }

            playlist.id = id;
            playlist.source = source;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // A copy, so later changes to the expander's list do not reach the playlist.
            playlist.items = new ArrayList<>(items);

            return playlist;
        }

        private synchronized boolean moveState(ExpandState from, ExpandState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private void expandFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
            final HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check: a cancel either sees this connection and
            // disconnects it, or came earlier and is caught by the check.
            connection = feedConnection;

            try {
                if (isCancelled()) {
                    return;
                }

                // Waits up to 15 s to connect and 30 s for each read.
                feedConnection.setConnectTimeout(15000);
                feedConnection.setReadTimeout(30000);
                // This call sends the request; any answer outside 2xx fails the whole expansion.
                final int code = feedConnection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }

                final InputStream in = feedConnection.getInputStream();
                try {
                    parseFeed(in, feedTitle);
                } finally {
                    in.close();
                }

                // Set only after a full parse, so a failed feed never becomes the source and later
                // feeds do not replace the first.
                if (source == null) {
                    source = url;
                }
            } finally {
                // Cleared before disconnecting, so cancel() no longer finds a connection that is
                // already being closed.
                connection = null;
                feedConnection.disconnect();
            }
        }

        /**
         * Reads an RSS document: each item with an enclosure becomes an episode; the channel's
         * title is the episodes' album, its description, image, author and link those of the
         * playlist.
         */
        private void parseFeed(InputStream in, String feedTitle) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // Namespace processing lets plain RSS names (empty namespace) be told apart from the
            // iTunes ones of the same local name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);

            final List<AudioItem> feedItems = new ArrayList<>();
            String channelTitle = null;
            String channelDescription = null;
            String channelImage = null;
            String channelAuthor = null;
            String channelLink = null;
            boolean inChannel = false;

            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                final String name = parser.getName();
                final String namespace = parser.getNamespace();

                // Depth 1 is the root, 2 the channel and 3 its children; everything deeper is
                // consumed by the helpers below.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && "channel".equals(name)) {
                    inChannel = true;
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 2 && "channel".equals(name)) {
                    inChannel = false;
                } else if (event == XmlPullParser.START_TAG && inChannel && parser.getDepth() == 3) {
                    // Each child of the channel is read to its end tag here
                    if ("".equals(namespace) && "item".equals(name)) {
                        // parseItem leaves the parser on the item's end tag, so the next() at the
                        // bottom moves past it.
                        final AudioItem item = parseItem(parser);
                        if (item != null) {
                            feedItems.add(item);
                        }
                    } else if ("".equals(namespace) && "title".equals(name)) {
                        channelTitle = readElementText(parser);
                    } else if ("".equals(namespace) && "description".equals(name)) {
                        channelDescription = readElementText(parser);
                    } else if ("".equals(namespace) && "link".equals(name)) {
                        channelLink = readElementText(parser);
                    } else if ("".equals(namespace) && "image".equals(name)) {
                        final String url = parseImageUrl(parser);
                        // The first image found, standard or iTunes, wins; parseImageUrl still
                        // consumes the whole element.
                        if (channelImage == null) {
                            channelImage = url;
                        }
                    } else if (ITUNES_NAMESPACE.equals(namespace) && "image".equals(name)) {
                        // The attribute has to be read before readElementText moves the parser off
                        // the start tag.
                        final String href = parser.getAttributeValue(null, "href");
                        if (channelImage == null) {
                            channelImage = href;
                        }
                        readElementText(parser);
                    } else if (ITUNES_NAMESPACE.equals(namespace) && "author".equals(name)) {
                        channelAuthor = readElementText(parser);
                    } else {
                        // Any other channel child is skipped up to its end tag.
                        readElementText(parser);
                    }
                }

                event = parser.next();
            }

            // A feed without a channel title uses the title given with its entry as the episodes'
            // album.
            final String album = isEmpty(channelTitle) ? feedTitle : channelTitle;
            for (AudioItem item : feedItems) {
                item.album = album;
            }
            // Added after the loop, so a feed that throws adds none of its items.
            items.addAll(feedItems);

            // A title given to the constructor is kept; a null one takes the first non-empty
            // channel title.
            if (title == null && !isEmpty(channelTitle)) {
                title = channelTitle;
            }
            // For description, image, author and link, the last feed with a non-empty value wins.
            if (!isEmpty(channelDescription)) {
                description = channelDescription;
            }
            if (!isEmpty(channelImage)) {
                imageUrl = channelImage;
            }
            if (!isEmpty(channelAuthor)) {
                author = channelAuthor;
            }
            if (!isEmpty(channelLink)) {
                link = channelLink;
            }
        }

        /**
         * Reads one item up to its end tag; null when it has no enclosure to play.
         */
        private AudioItem parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Depth of the item's start tag; the loop below stops at the end tag of the same
            // depth.
            final int depth = parser.getDepth();
            String uri = null;
            String itemTitle = null;
            String itemDescription = null;
            String date = null;
            String itunesAuthor = null;
            String rssAuthor = null;
            int duration = 0;

            int event = parser.next();
            // Each child's start tag is consumed to its end by a helper, so only the item's direct
            // children are seen here.
            while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                // A document that ends inside the item throws instead of looping forever.
                if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Feed ends inside an item");
                }

                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    final String namespace = parser.getNamespace();

                    if ("".equals(namespace) && "title".equals(name)) {
                        itemTitle = readElementText(parser);
                    } else if ("".equals(namespace) && "description".equals(name)) {
                        itemDescription = readElementText(parser);
                    } else if ("".equals(namespace) && "pubDate".equals(name)) {
                        date = readElementText(parser);
                    } else if ("".equals(namespace) && "author".equals(name)) {
                        rssAuthor = readElementText(parser);
                    } else if ("".equals(namespace) && "enclosure".equals(name)) {
                        // Read before readElementText moves off the start tag; with several
                        // enclosures, the last one wins.
                        uri = parser.getAttributeValue(null, "url");
                        readElementText(parser);
                    } else if (ITUNES_NAMESPACE.equals(namespace) && "duration".equals(name)) {
                        // An unreadable duration gives 0; see parseDuration.
                        duration = parseDuration(readElementText(parser));
                    } else if (ITUNES_NAMESPACE.equals(namespace) && "author".equals(name)) {
                        itunesAuthor = readElementText(parser);
                    } else {
                        readElementText(parser);
                    }
                }

                event = parser.next();
            }

            // Items whose enclosure url is missing or empty are dropped.
            if (isEmpty(uri)) {
                return null;
            }

            final AudioItem item = new AudioItem(uri.trim(), itemTitle, itemDescription, AudioItem.Type.FILE);
            item.date = date;
            item.duration = duration;
            // itunes:author is preferred whenever it is non-empty.
            item.artist = !isEmpty(itunesAuthor) ? itunesAuthor : rssAuthor;
            return item;
        }

        /**
         * The url inside the channel's image element.
         */
        private String parseImageUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
            final int depth = parser.getDepth();
            String url = null;

            int event = parser.next();
            while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Feed ends inside an image");
                }

                if (event == XmlPullParser.START_TAG) {
                    // Matched by local name only, in any namespace; with several url children, the
                    // last one wins.
                    if ("url".equals(parser.getName())) {
                        url = readElementText(parser);
                    } else {
                        readElementText(parser);
                    }
                }

                event = parser.next();
            }

            return url;
        }

        /**
         * The text of the current element up to its end tag (text in nested elements included),
         * trimmed.
         */
        private static String readElementText(XmlPullParser parser) throws IOException, XmlPullParserException {
            final StringBuilder text = new StringBuilder();
            // Starts at 1 because the parser is on the element's start tag; each nested start adds
            // one and each end takes one away. Example: <a>x<b>y</b>z</a> gives "xyz" and ends on
            // </a>.
            int depth = 1;

            while (depth > 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.TEXT:
                        text.append(parser.getText());
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        throw new XmlPullParserException("Feed ends inside an element");
                    default:
                        break;
                }
            }

            return text.toString().trim();
        }

        /**
         * itunes:duration as seconds: "hh:mm:ss", "mm:ss" or seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            if (text == null) {
                return 0;
            }

            int seconds = 0;
            // Each colon-separated part multiplies the total so far by 60. Example: "1:02:03"
            // gives (1·60 + 2)·60 + 3 = 3723, "45:10" gives 2710 and "90" gives 90.
            for (String part : text.trim().split(":")) {
                final int dot = part.indexOf('.');
                // A fraction is dropped: "12.5" gives 12, and "1:30.9" gives 90.
                final String whole = (dot >= 0 ? part.substring(0, dot) : part).trim();
                try {
                    seconds = seconds * 60 + Integer.parseInt(whole);
                } catch (NumberFormatException e) {
                    // Any non-numeric part, including an empty one from "" or "1::2", makes the
                    // whole value 0.
                    return 0;
                }
            }

            return seconds;
        }

        /**
         * The item type a track type string names; unknown names are files.
         */
        private static AudioItem.Type toType(String typeName) {
            if (typeName == null) {
                return AudioItem.Type.FILE;
            }

            // Trimmed and compared case-insensitively, so " Podcast " is PODCAST.
            switch (typeName.trim().toLowerCase(Locale.US)) {
                case "podcast":
                    return AudioItem.Type.PODCAST;
                case "stream":
                    return AudioItem.Type.STREAM;
                case "asset":
                    return AudioItem.Type.ASSET;
                case "local":
                    return AudioItem.Type.LOCAL;
                default:
                    return AudioItem.Type.FILE;
            }
        }

        private static String valueAt(String[] values, int index) {
            // Null for a null array or an index past its end, so shorter arrays are allowed.
            return (values != null && index < values.length) ? values[index] : null;
        }

        private static boolean isEmpty(String text) {
            return text == null || text.length() == 0;
        }
    }
}
