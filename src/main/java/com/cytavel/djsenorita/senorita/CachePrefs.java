/*
 * Reports whether external storage, where the audio cache lives, is mounted right now.
 */
package com.cytavel.djsenorita.senorita;

import android.os.Environment;

/** Whether audio files can be cached now. */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** The cache lives on external storage, so it is there while that is mounted. */
    public static boolean isCacheAvailable() {
        // The state is read on every call, so an unmount shows up at once; a read-only mount does
        // not count as mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
