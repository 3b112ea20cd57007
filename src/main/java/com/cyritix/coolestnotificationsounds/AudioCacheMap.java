/*
 * Tracks the download records of cached sounds and their files. Writer methods such as setStatus,
 * setDownloaded and setTempPath create a record on first use, naming its file from a hash of the
 * key, and adding a record may evict others; read-only methods never create records. write and
 * read move the whole map to and from a JSON index file through AtomicFile, and mergeFrom combines
 * two maps. Listeners hear of state changes and of files deleted by eviction.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache index file, keyed by the sounds' URIs, oldest first. Holding more
 * than {@code size} items evicts the oldest ones and deletes their files. The methods are
 * synchronized: the screens' sync tasks and the index services call them from worker threads.
 */
public class AudioCacheMap {

    /**
     * Told of files the map deletes itself, when it evicts items.
     */
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map with no items, standing for "no cache yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Appended to a final path to give the path a download is written to first. */
    static final String TEMP_SUFFIX = ".part";

    /** Folder under the app's files folder that holds the cached sounds. */
    private static final String DIRECTORY = "audio_cache";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public CacheDeleteListener deleteListener;

    public PlaylistLoader.CacheStatusListener statusListener;

    private final int size;

    /**
     * Keeps insertion order, and a key that is put again keeps its old place, so the first entries
     * are the oldest and evict removes them first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * @return the item, or an empty item if the map has none for the key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The path in the cache folder of a key's file, also before it is downloaded. A string that
     * is not a key is taken as a file name (callers pass {@code CacheItem.fileName}).
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /**
     * @return the item's file name, or "" if the map has no item for the key.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The cache folder, under the files folder of the process's application, so that no Context
     * is needed.
     */
    public String getDirectory() {
        Application application = ActivityThread.currentApplication();
        return application != null ? new File(application.getFilesDir(), DIRECTORY).getPath() : "";
    }

    /**
     * Sets the progress (percent) of an item the map holds; other keys are ignored.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        // Unlike the other writers, this one does not add a missing item, so progress for an
        // unknown key is dropped.
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setProgressWithStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.progress = progress;
        changeState(key, item, state);
    }

    /**
     * Sets an item's state, adding the item if the map has none, and tells the status listener
     * if the state changed.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        changeState(key, item(key), state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * @return the path a download of the key is written to before it is moved to
     * {@link #getPath(String)}.
     */
    public synchronized String createTempPath(String key) {
        return getPath(key) + TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    /**
     * @return the item's state, NONE if the map has no item for the key.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Adds the items of another map. Where both hold a key, the other map's item wins: callers
     * merge the live map into one read from disk.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> added;
        // The other map is copied under its own lock and merged under this one, and both locks are
        // never held at once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            added = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys new to this map go to the end as the newest. evict then trims to size, which
            // can drop this map's oldest items and delete their files.
            items.putAll(added);
            evict();
        }
    }

    /**
     * Writes the items to an index file as a JSON array, oldest first.
     */
    void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only building the JSON needs the lock; the file is written after the lock is released,
        // so disk I/O does not block other callers.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress)
                        .put("tempPath", item.tempPath));
            }
        }
        // AtomicFile writes to a new file and replaces the old index only in finishWrite, and
        // failWrite drops the partial write, so a failure partway through leaves the previous
        // index readable.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(array.toString().getBytes(UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads an index file written by {@link #write(File)} into a new map without listeners.
     */
    static AudioCacheMap read(File file, int size) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), UTF_8));
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.downloaded = object.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            item.tempPath = object.getString("tempPath");
            // Items are put straight into the map, bypassing item() and evict, so a file with more
            // than size entries is loaded whole and trimmed only at the next addition.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * @return the key's item, added with its file name if the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = fileNameFor(key);
            items.put(key, item);
            // The new item is last in the order, so with a size of at least 1 evict removes older
            // items and not this one. With a size of 0, as in EMPTY, this item is removed at once,
            // its file is deleted if present, and the returned item is no longer in the map.
            evict();
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        // Setting the same state again does nothing, so the listener sees only real changes.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Removes the oldest items beyond {@code size}, deleting their files.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The size check comes before each removal, so exactly size items remain when the map was
        // larger; for example, with a size of 3 and 5 items, the two oldest are removed.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            // The entry leaves the map before its file is deleted, so it is gone even if the
            // deletion fails; the listener learns of the failure through success.
            iterator.remove();
            File file = new File(getDirectory(), entry.getValue().fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * A key's file name: the SHA-1 of the whole URI, which makes it unique and stable, then the
     * URI's last segment.
     */
    private static String fileNameFor(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String hash;
        try {
            // BigInteger(1, ...) reads the digest as a positive number, and %040x pads to the 40
            // hex digits of 160 bits, so leading zero bytes are kept and every hash has the same
            // length.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8));
            hash = String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores;
        // for example, a last segment "My Song!.mp3" gives the hash + "_My_Song_.mp3". A URI with
        // no path segment gives the bare hash.
        return segment != null ? hash + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_") : hash;
    }
}
