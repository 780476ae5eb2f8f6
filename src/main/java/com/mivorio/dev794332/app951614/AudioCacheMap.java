/*
 * Keeps per-URI records of file name, availability, state and progress in insertion order, and
 * persists them in a binary file. Writers go through entry, which creates a blank CacheItem the
 * first time a key is used. getItem returns copies or an empty item, and getStatus returns an
 * enum, so callers never hold a live record. save and load share one field order, and mergeFrom
 * combines a loaded map with a live one.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by URI. Each entry names its file in the cache directory. All access
 * is synchronized, since the services that save and update it run on worker threads. Listeners
 * are called outside the lock and are not saved.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A single shared instance built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so one directory serves every map. init sets it and must run before getFilePath
     * builds paths.
     */
    private static String directory = "";

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the cache directory from the app's external files dir, or its internal one when no
     * external storage is mounted.
     */
    public static void init(Context context) {
        File dir = context.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        // Stored as an absolute path, so getFilePath results are absolute too.
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Not synchronized itself. Every caller either holds this map's lock or, in load, owns a map
     * that no other thread has seen yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Stricter than isTracked: the record must also carry a non-empty file name.
     */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.filename.length() > 0;
    }

    /**
     * Returns a copy, so changing the result leaves the map untouched. A null or unknown key gets
     * CacheItem.empty() rather than null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * For a tracked key, the path of its file. Any other argument is taken as a file name in the
     * cache directory, as the screens pass CacheItem.filename here.
     */
    public synchronized String getFilePath(String key) {
        // Example: with directory D, a tracked key whose filename is 1a-song.mp3 gives
        // D/1a-song.mp3, and an untracked argument song.mp3 gives D/song.mp3. A null argument or
        // an empty file name gives an empty string.
        CacheItem item = key != null ? items.get(key) : null;
        String filename = item != null ? item.filename : key;
        if (filename == null || filename.length() == 0) {
            return "";
        }
        return directory + "/" + filename;
    }

    /**
     * A file name unique to the URI: its hash, then the name guessed from the URL.
     */
    public String createFilename(String key) {
        // Example: a key whose hashCode is 255 gives ff- followed by URLUtil's guess at the file
        // name. Negative hashes print as eight hex digits, because toHexString treats the int as
        // unsigned, and a null key throws.
        return Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * Like setAvailable and setProgress, this creates the record when the key is new, so a setter
     * called on an unknown key starts tracking it.
     */
    public synchronized void setFilename(String key, String filename) {
        entry(key).filename = filename;
    }

    public synchronized void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Null or untracked keys read as NONE.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        // statusListener is volatile and can change at any time, so it is read once into a local
        // and the same object is tested and called.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the entries of other. An entry both hold keeps this map's version unless only
     * other's file is available.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // other's entries are snapshotted under its own lock and merged under this one. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Example: if this map holds the key with available false and other holds it with
                // true, other's copy replaces it. If both are available, or neither is, this map's
                // record stays.
                if (mine == null || (!mine.available && e.getValue().available)) {
                    // The record is copied, so the two maps never share a CacheItem.
                    items.put(e.getKey(), e.getValue().copy());
                }
            }
        }
    }

    /**
     * Writes the entries to file through a temporary file, so a failed write keeps the old file.
     */
    public void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        // The class lock lets only one save run at a time across all maps, so two saves to the
        // same path cannot interleave writes in the shared .tmp file.
        synchronized (AudioCacheMap.class) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                synchronized (this) {
                    // Layout: the entry count, then for each entry the key, filename, available,
                    // state name and progress. load reads the same order, so the two must change
                    // together.
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                        CacheItem item = e.getValue();
                        out.writeUTF(e.getKey());
                        out.writeUTF(item.filename);
                        out.writeBoolean(item.available);
                        // The state is stored by enum name, so renaming a CacheState constant
                        // makes files written earlier fail in CacheState.valueOf on load.
                        out.writeUTF(item.state.name());
                        out.writeInt(item.progress);
                    }
                }
            } finally {
                // Closing flushes the buffer. It runs even if a write throws, and an exception
                // there skips the rename.
                out.close();
            }
            // When the rename fails, the temporary file is deleted and the old file is left as it
            // was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    public static AudioCacheMap load(File file) throws IOException {
        // Built with no delete listener, so a loaded map carries no listeners.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less gives an empty map. Repeated keys reuse the same record, so
            // the last copy in the file wins.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                item.filename = in.readUTF();
                item.available = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            // A truncated file ends in an EOFException from the reads, and the stream is closed
            // before that exception propagates.
            in.close();
        }
        return map;
    }
}
