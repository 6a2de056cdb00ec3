/*
 * The cache's per-key interface: callers read an item, ask whether a key is registered or cached,
 * and set its pinned flag, its progress2 value or its state, and a StatusListener is told of state
 * changes by key.
 */
package com.cytavel.djsenorita.senorita;

/** What the audio cache offers its callers about each cached key. */
public interface CacheServiceCallback {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getItem(String key);

    boolean isRegistered(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setProgress2(String key, int progress2);

    void setStatus(String key, CacheItem.CacheState state);
}
