package com.fensanex.mohamed_ramadan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of the audio cache, keyed by track uri, oldest first. Past its capacity the oldest
 * record goes, and its downloaded file is deleted. AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater keep it in a file of the app's files dir (save, load): a JSON array of the
 * records, oldest first.
 */
public class AudioCacheMap {
    /** Takes no items: the stand-in for "no cache". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The downloads folder (the app's external files dir), set by AudioCacheService. */
    static String directory = "";

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public volatile CacheListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The record of a key, created when missing (EMPTY and an empty key have none). */
    private CacheItem record(String key) {
        // EMPTY never gains a record, so anything set on it is dropped and it stays empty.
        if (this == EMPTY || key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is the newest and may push older records out. With capacity 0 it is
            // dropped at once, and the caller works on a record no longer in the map.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Drops from the oldest end until the size fits: capacity 3 with 5 records removes the
        // first two. Removing through the iterator keeps the loop valid.
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem item = oldest.next().getValue();
            oldest.remove();
            // A record without a file name deletes nothing, and a file that is already gone is not
            // reported.
            if (item.localFile.length() > 0) {
                File file = new File(directory, item.localFile);
                if (file.exists()) {
                    boolean success = file.delete();
                    // Read once into a local: the field is volatile and may be changed from
                    // another thread between the test and the call.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.key, file.getAbsolutePath(), success);
                    }
                }
            }
        }
    }

    /**
     * Called from synchronized methods, so the listener runs while this map's lock is held.
     */
    private void changed(String key, CacheItem.CacheState state) {
        CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = record(key);
        // Only a real change notifies the listener.
        if (item != null && item.state != state) {
            item.state = state;
            changed(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = record(key);
        if (item != null && item.downloaded != downloaded) {
            item.downloaded = downloaded;
            // Downloaded has no event of its own: the listener hears the unchanged state.
            changed(key, item.state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        // Reads never create a record; an unknown or null key reads as NONE.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /** The full path of a record's file, or "". */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.localFile.length() > 0 ? new File(directory, item.localFile).getAbsolutePath() : "";
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = record(key);
        if (item != null) {
            // Only the file name is kept and getPath resolves it in the downloads folder:
            // "/any/dir/a.mp3" is stored as "a.mp3". null clears it.
            item.localFile = path != null ? new File(path).getName() : "";
        }
    }

    /** A path in the downloads folder for a uri: its last segment behind the uri's hash. */
    public String makePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = record(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Progress first, so a listener told of the new state already reads the new progress; both run
     * under one lock.
     */
    public synchronized void updateProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** A copy of the record, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A copy, so callers cannot change the map's record outside its lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String getItemName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.localFile : "";
    }

    /** Takes every record of the other map; where both hold a key, the other's record wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other's lock and added under this one; the two are never held
        // together, so two maps merging into each other at once cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.put(item.key, new CacheItem(item));
            }
        }
        synchronized (this) {
            if (this != EMPTY) {
                // A key both hold keeps its old place in the order (insertion order), so a merged
                // record does not become the newest.
                items.putAll(copies);
                trim();
            }
        }
    }

    /**
     * Writes the records to a temporary file, then renames it, so a reader never sees half a
     * cache. Each writer has its own temporary file: the saver and the updater may write the same
     * cache at once.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The records are snapshot under the lock; the file is written outside it.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject()
                            .put("key", item.key)
                            .put("localFile", item.localFile)
                            .put("downloaded", item.downloaded)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // A unique name per call in the files dir, so the rename stays on one file system. Java
        // requires the prefix, here the filename, to be at least three characters.
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        // On failure the temporary file goes and the old cache file is left as it was.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to write " + filename);
        }
    }

    /** Adds the records of a saved cache. Throws FileNotFoundException when there is no such file. */
    public void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // Loaded records join those already held; a key already present takes the file's
            // record but keeps its place.
            JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem(object.getString("key"));
                    item.localFile = object.getString("localFile");
                    item.downloaded = object.getBoolean("downloaded");
                    item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                    item.progress = object.getInt("progress");
                    // Records are put oldest first, so the file's order becomes the map's eviction
                    // order.
                    items.put(item.key, item);
                }
                trim();
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf when the state name is unknown.
            throw new IOException(e);
        }
    }
}
