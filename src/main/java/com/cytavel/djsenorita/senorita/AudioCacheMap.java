/*
 * Holds one item per key behind the map's own lock, creating an item on the first write to a key,
 * and reads or writes the whole map as a tab-separated text file. Setters change the item under
 * the lock, then delete any replaced file and notify statusCallback with no lock held. mergeFrom
 * copies another map's items while holding one lock at a time. createTempPath hands out numbered
 * file names under a class-wide lock shared by every map.
 */
package com.cytavel.djsenorita.senorita;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe map of audio keys (their URLs) to cache items. Every change is reported to
 * statusCallback; a file the map replaces is deleted and reported to deleteCallback. A cache file
 * holds one line an item: key, state, pinned, progress and path, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Shared by all maps and touched only under the class lock in createTempPath, so two maps
     * never hand out the same name in one process.
     */
    private static int tempCount;

    /**
     * Volatile, so a listener set on one thread is seen by the thread that reads it in changed().
     */
    public volatile CacheServiceCallback.StatusListener statusCallback;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isRegistered(String key) {
        return items.containsKey(key);
    }

    /** A key is cached while it is pinned to a path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A pinned item with an empty path, or an unpinned item that has a file, does not count as
        // cached.
        return item != null && item.pinned && item.path.length() > 0;
    }

    /**
     * The path of a registered key; anything else is taken as a path already, a bare name being
     * resolved in the cache directory. Never null.
     */
    public String getPath(String key) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.path;
            }
        }
        // Null comes back as an empty string, and an empty or absolute key comes back as given; a
        // bare name such as "x.mp3" is placed inside getDirectory().
        if (key == null || key.length() == 0 || new File(key).isAbsolute()) {
            return key == null ? "" : key;
        }
        return new File(getDirectory(), key).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() and is not added to the map, unlike the setters,
        // which create items.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // itemFor adds an item for an unknown key, so calling any setter registers the key.
            itemFor(key).state = state;
        }
        // Called outside the lock, so a slow listener does not block other threads using the map.
        changed(key, state);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.pinned = pinned;
            state = item.state;
        }
        changed(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    public void setPath(String key, String path) {
        String replaced;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // The old path is captured under the lock so the file it names can be deleted after
            // the swap.
            replaced = item.path;
            item.path = path;
            state = item.state;
        }
        // Deletion runs before the status report, so a listener already sees the old file gone.
        deleteReplaced(key, replaced, path);
        changed(key, state);
    }

    /** Copies the other map's items into this one; where both hold a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged = new HashMap<String, CacheItem>();
        // Items are copied out under the other map's lock alone and inserted under this one, so
        // the two locks are never held together and two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                merged.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
            CacheItem replaced;
            synchronized (this) {
                replaced = items.put(entry.getKey(), entry.getValue());
            }
            if (replaced != null) {
                // The losing item's file is removed unless both items name the same path.
                deleteReplaced(entry.getKey(), replaced.path, entry.getValue().path);
            }
            // Every merged key is reported, whether its item changed or not.
            changed(entry.getKey(), entry.getValue().state);
        }
    }

    /** The directory that downloaded audio files are kept in. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /** A new file path in the cache directory that no file has yet. */
    public String createTempPath(String key) {
        synchronized (AudioCacheMap.class) {
            File file;
            do {
                // Counts up until a name has no file: with the counter at 0 and a1.tmp and a2.tmp
                // present, the call yields a3.tmp; the counter starts again at 0 in each process.
                file = new File(getDirectory(), "a" + (++tempCount) + ".tmp");
            } while (file.exists());
            return file.getAbsolutePath();
        }
    }

    /** Reads a cache file; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line with an empty path after its
                // last tab still splits into five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache entry in " + file + ": " + line);
                }
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache entry in " + file + ": " + line, e);
                }
                // Never throws; any text other than "true", in any letter case, reads as false.
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.path = fields[4];
                // When a key appears twice in the file, the item from the later line is kept.
                map.items.put(fields[0], item);
            }
        }
        return map;
    }

    /** Writes this map to a cache file, through a temporary file that then takes its name. */
    public void write(File file) throws IOException {
        // The temporary name is the target plus ".tmp", so audio_cache.dat is first written as
        // audio_cache.dat.tmp.
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            // The lock is held while the lines are formatted, so the map cannot change in the
            // middle of a write; opening the file and the rename run without it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t"
                            + item.progress + "\t" + item.path + "\n");
                }
            }
        }
        // The old file stays whole until the rename, so a failed write leaves the last good copy
        // in place; on failure the temporary file is removed.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        CacheServiceCallback.StatusListener callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    /** Deletes the file of a path that another replaced, where there is one. */
    private void deleteReplaced(String key, String replaced, String path) {
        // Nothing is deleted when the path is unchanged or empty, or when no file exists there;
        // the callback hears of each delete attempt and whether it succeeded.
        if (replaced.length() > 0 && !replaced.equals(path) && new File(replaced).exists()) {
            boolean deleted = new File(replaced).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(key, replaced, deleted);
            }
        }
    }
}
