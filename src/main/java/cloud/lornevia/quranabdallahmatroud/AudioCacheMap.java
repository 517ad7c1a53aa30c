/*
 * Holds per-URI download state (status, saved position, keep flag, final and partial file paths)
 * in an access-ordered map bounded by size, and reads and writes it as a JSON cache file. Every
 * setter finds or creates its item under the lock through itemFor. itemFor trims the least
 * recently used unkept items and collects what it drops. deleteFiles removes the dropped items'
 * files after the lock is released and reports each deletion to deleteListener. setStatus likewise
 * tells statusListener outside the lock. copyItems gives writeTo and mergeFrom a snapshot, so no
 * method ever holds two maps' locks at once.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. It holds at most size items: when a new one
 * goes over that, the least recently used item that is not kept is dropped and its file deleted.
 * Every method is synchronized, since loaders, savers and the updater use maps on their workers;
 * the listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Shared map that holds nothing; nobody writes to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Volatile because the listeners are read outside the lock when a callback fires; replacing
     * one affects only later notifications.
     */
    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Limits only unkept items. With size 0, as in EMPTY, any new unkept item pushes out every
     * other unkept one.
     */
    private final int size;
    /**
     * Access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    //#region items
    public synchronized boolean containsItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item when the key is unknown.
     */
    public synchronized CacheItem getItem(String key) {
        // Because the map is in access order, even this read moves the entry to the most recent
        // end. Lookups by getStatus, getProgress or isDownloaded therefore also protect an item
        // from trimming.
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The saved play position in milliseconds, 0 when none was saved.
     */
    public synchronized int getProgress(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.progress : 0;
    }

    /**
     * True when the item was downloaded (status DOWNLOADED or kept) to a known path. Whether the
     * file still exists is left to the caller.
     */
    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        // A kept item counts as downloaded whatever its status, as long as it has a path.
        return (item != null) && ((item.status == CacheItem.CacheStatus.DOWNLOADED) || item.keep)
                && (item.filePath != null) && (item.filePath.length() > 0);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed = false;
        final List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            // Invalid input returns inside the synchronized block, which releases the lock; an
            // empty key is ignored, just like null.
            if ((key == null) || (key.length() == 0) || (status == null)) {
                return;
            }
            final CacheItem item = itemFor(key, dropped);
            // Setting the same status again counts as no change, so the listener is not told
            // twice.
            if (item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        // File deletion and the listener call run after the lock is released, so neither of them
        // holds up other threads using this map.
        deleteFiles(dropped);
        if (changed) {
            notifyStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        final List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            if ((key == null) || (key.length() == 0)) {
                return;
            }
            final CacheItem item = itemFor(key, dropped);
            item.progress = progress;
        }
        deleteFiles(dropped);
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress before the
     * new status. Only the second step can notify the status listener.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setKeepFlag(String key, boolean flag) {
        final List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            if ((key == null) || (key.length() == 0)) {
                return;
            }
            final CacheItem item = itemFor(key, dropped);
            item.keep = flag;
        }
        deleteFiles(dropped);
    }

    /**
     * Marks the key downloaded and kept at path without telling the status listener; used by
     * AudioCacheUpdater on its worker for a cache file that is not the service's current one.
     */
    public void setDownloaded(String key, String path) {
        final List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            if ((key == null) || (key.length() == 0)) {
                return;
            }
            final CacheItem item = itemFor(key, dropped);
            // A null or empty path keeps the existing filePath; for a new item that is the default
            // path in the cache directory.
            if ((path != null) && (path.length() > 0)) {
                item.filePath = path;
            }
            item.keep = true;
            item.status = CacheItem.CacheStatus.DOWNLOADED;
        }
        deleteFiles(dropped);
    }

    /**
     * Adds the other map's items that this one lacks. For items both hold, a downloaded or kept
     * state of the other's is taken where this one has neither.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        // The other map is copied under its own lock before this map's lock is taken, so the two
        // locks are never held together. Changes the other map makes after the copy are not
        // merged.
        final LinkedHashMap<String, CacheItem> otherItems = other.copyItems();
        List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                final String key = entry.getKey();
                final CacheItem otherItem = entry.getValue();
                final CacheItem item = items.get(key);
                if (item == null) {
                    // The copied item is inserted as it is, and the trim spares it.
                    items.put(key, otherItem);
                    dropped.addAll(trim(key));
                } else if (!item.keep && (item.status != CacheItem.CacheStatus.DOWNLOADED)
                        && (otherItem.keep || (otherItem.status == CacheItem.CacheStatus.DOWNLOADED))) {
                    item.keep = otherItem.keep;
                    if (otherItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        item.status = CacheItem.CacheStatus.DOWNLOADED;
                    }
                    if ((otherItem.filePath != null) && (otherItem.filePath.length() > 0)) {
                        item.filePath = otherItem.filePath;
                    }
                }
            }
        }
        deleteFiles(dropped);
    }
    //#endregion

    //#region paths
    /**
     * The app's audio folder on external storage. It is read each time, since the storage can be
     * mounted elsewhere later.
     */
    public String getCacheDirectory() {
        // Always the same fixed subpath under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/cloud.lornevia.quranabdallahmatroud/cache/audio").getAbsolutePath();
    }

    /**
     * The item's file, or where the key's file goes in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        if ((key == null) || (key.length() == 0)) {
            return "";
        }
        // Creates no item. With no stored path, the result is the same default that createItem
        // would store for this key.
        final CacheItem item = items.get(key);
        if ((item != null) && (item.filePath != null) && (item.filePath.length() > 0)) {
            return item.filePath;
        }
        return getCacheDirectory() + "/" + getLocalName(key);
    }

    /**
     * The name of the key's file in the cache directory: the URI's last path segment with the
     * URI's hash before its extension, e.g. "http://host/ep1.mp3" gives "ep1_5d41402a.mp3". A key
     * that already is a path in the cache directory keeps its own name.
     */
    public String getLocalName(String key) {
        if ((key == null) || (key.length() == 0)) {
            return "";
        }
        final String directory = getCacheDirectory() + "/";
        // Only a file directly in the cache directory keeps its name. A key in a subfolder of it
        // is treated like any other URI.
        if (key.startsWith(directory) && (key.indexOf('/', directory.length()) < 0)) {
            return key.substring(directory.length());
        }
        String path = key;
        // The fragment is cut first, then the query, so "a/b.mp3?x=1#t" becomes "a/b.mp3".
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // Anything other than letters, digits, dot, underscore and hyphen becomes '_', so "ep
        // 1.mp3" becomes "ep_1.mp3".
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        final int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name starting with a dot whole. The extension, including its dot, may
        // be at most 6 characters: ".mp3" (4) is split off, ".download" (9) is not.
        if ((dot > 0) && (name.length() - dot <= 6)) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        // A URI that ends in '/' leaves no name, so the default base "audio" is used.
        if (name.length() == 0) {
            name = "audio";
        }
        // The hash covers the whole key, query included, so keys that differ only in their query
        // get different files. A negative hash becomes 8 hex digits of its two's complement.
        return name + "_" + Integer.toHexString(key.hashCode()) + extension;
    }

    /**
     * Where the key's partial download is written: the item's temporary path, or its file path
     * with ".tmp" added.
     */
    public synchronized String getTempPath(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        if ((item != null) && (item.tempPath != null) && (item.tempPath.length() > 0)) {
            return item.tempPath;
        }
        // getFilePath takes the same lock again, which Java's reentrant monitors allow.
        return getFilePath(key) + ".tmp";
    }

    public void setTempPath(String key, String path) {
        final List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            if ((key == null) || (key.length() == 0)) {
                return;
            }
            final CacheItem item = itemFor(key, dropped);
            // Null is stored as "", so getTempPath falls back to the file path plus ".tmp".
            item.tempPath = (path != null) ? path : "";
        }
        deleteFiles(dropped);
    }
    //#endregion

    //#region files
    /**
     * Writes the items, least recently used first, as JSON.
     */
    public void writeTo(OutputStream out) throws IOException {
        // A snapshot taken under the lock; the JSON is built and written without holding it.
        final LinkedHashMap<String, CacheItem> copy = copyItems();
        try {
            final JSONArray array = new JSONArray();
            for (final Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                final CacheItem item = entry.getValue();
                final JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                object.put("keep", item.keep);
                object.put("filePath", item.filePath);
                object.put("tempPath", item.tempPath);
                array.put(object);
            }
            final JSONObject root = new JSONObject();
            root.put("items", array);
            // The whole document is written at once, as UTF-8 bytes.
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads items written by writeTo into this map.
     */
    public void readFrom(InputStream in) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int count;
        // The whole stream is read into memory before parsing, since the JSON is parsed as one
        // string.
        while ((count = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        // Items are staged here and applied only after the whole file parses, so a bad file leaves
        // this map unchanged.
        final LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();
        try {
            final JSONArray array = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                // An unknown status name throws IllegalArgumentException, which rejects the whole
                // file as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", CacheItem.CacheStatus.NONE.name()));
                item.progress = object.optInt("progress", 0);
                item.keep = object.optBoolean("keep", false);
                item.filePath = object.optString("filePath", "");
                item.tempPath = object.optString("tempPath", "");
                // The key is required: getString throws when it is missing. With duplicate keys,
                // the later entry wins.
                read.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        final List<CacheEntry> dropped = new ArrayList<>();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : read.entrySet()) {
                // Read items replace existing ones with the same key. They are inserted in file
                // order, so the file's last item ends up most recently used.
                items.put(entry.getKey(), entry.getValue());
                // Trimming after each insert, sparing the key just read, keeps the map within size
                // throughout the load.
                dropped.addAll(trim(entry.getKey()));
            }
        }
        deleteFiles(dropped);
    }
    //#endregion

    //#region private
    /**
     * The key's item, created when missing; entries the new item pushes out go to dropped. Called
     * holding this map's lock.
     */
    private CacheItem itemFor(String key, List<CacheEntry> dropped) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = createItem(key);
            // The trim comes after createItem has added the item, so the new item counts towards
            // the size yet is spared.
            dropped.addAll(trim(key));
        }
        return item;
    }

    private CacheItem createItem(String key) {
        final CacheItem item = new CacheItem();
        // The default path is stored when the item is created, so getFilePath returns it from then
        // on.
        item.filePath = getCacheDirectory() + "/" + getLocalName(key);
        items.put(key, item);
        return item;
    }

    /**
     * Locks the map being copied; mergeFrom calls it on the other map, before taking its own lock.
     */
    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        final LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Drops least recently used items that are not kept (sparing newKey) until the map fits its
     * size; returns them so their files can be deleted outside the lock.
     */
    private List<CacheEntry> trim(String newKey) {
        final List<CacheEntry> dropped = new ArrayList<>();
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the least recently used entry and stops once the map fits or the entries run
        // out. With size 2 and entries A (kept), B, C, D (new): A is skipped, then B and C are
        // dropped, which brings the map down to 2. If every remaining item is kept, the map stays
        // over size.
        while ((items.size() > size) && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep && !entry.getKey().equals(newKey)) {
                dropped.add(new CacheEntry(entry.getKey(), entry.getValue().filePath));
                iterator.remove();
            }
        }
        return dropped;
    }

    /**
     * Deletes the files of dropped items that exist and tells the delete listener.
     */
    private void deleteFiles(List<CacheEntry> dropped) {
        for (final CacheEntry entry : dropped) {
            // Dropped items whose file is not on disk are skipped silently, without a listener
            // call.
            if ((entry.path != null) && (entry.path.length() > 0) && new File(entry.path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // The listener is read when the deletion reports back, so whichever
                        // listener is set at that moment is told.
                        final DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(entry.key, entry.path, success);
                        }
                    }
                }).execute(entry.path);
            }
        }
    }

    private void notifyStatusChanged(String key, CacheItem.CacheStatus status) {
        // A local copy of the volatile field, so the null check and the call use the same
        // listener.
        final AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The key and path of a dropped item, captured under the lock so that deleteFiles never has to
     * read the map again.
     */
    private static final class CacheEntry {
        final String key;
        final String path;

        CacheEntry(String key, String path) {
            this.key = key;
            this.path = path;
        }
    }
    //#endregion
}
