/*
 * Gives download and cache-use permission from storage alone: both answers are whether the
 * external cache storage is mounted, and neither depends on network connectivity.
 */
package com.cytavel.djsenorita.senorita;

/** Whether cached files may be used and downloads made now. */
public final class NetworkState {

    private NetworkState() {
    }

    /** Cached files are there while the cache's storage is. */
    public static boolean canUseCache() {
        return CachePrefs.isCacheAvailable();
    }

    /** Downloads need somewhere to go: the cache. */
    public static boolean canDownload() {
        return CachePrefs.isCacheAvailable();
    }
}
