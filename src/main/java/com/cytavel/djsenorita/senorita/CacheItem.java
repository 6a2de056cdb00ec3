/*
 * One cache entry: its download or playback state, whether it is pinned, the file path and the
 * progress, all as public fields that callers change in place.
 */
package com.cytavel.djsenorita.senorita;

/** One entry of an AudioCacheMap: the state of a key and the file it is kept in. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file at path is downloaded and kept. */
    public boolean pinned;
    public String path = "";
    public int progress;

    /** A neutral item: no state, not pinned, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so a caller can change the result without changing the stored entry;
     * path is an immutable String, so sharing it between the two is harmless.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
