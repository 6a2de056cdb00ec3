/*
 * Background service that records one finished download in a cache file: it finds the map for the
 * file, sets the key's path, pins it, marks it DOWNLOADED and writes the file back. When a map is
 * registered under the file's name, that map is updated, so its in-memory listeners stay in step
 * with the file. Otherwise the file is read, or an empty map is used when no file exists yet. Like
 * AudioCacheSaver, it enters the foreground on every start.
 */
package com.cytavel.djsenorita.senorita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the map of another cache file, AUDIO_CACHE_FILENAME (the map
 * registered under that name, or else the file's own), and writes that file back. Broadcasts
 * SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.cytavel.djsenorita.senorita.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        File file = getFileStreamPath(filename);
        // Built up front as the success broadcast, carrying every extra of the request; only an
        // IOException replaces it with ERROR.
        Intent result = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED").putExtras(request.getExtras());
        try {
            AudioCacheMap map = AudioCacheService.lookupMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, and the write below then creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // The path is set first, so setPath deletes any file at the key's old path before the
            // item is pinned and marked DOWNLOADED; each of the three setters reports a change to
            // the map's listener.
            map.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map came from the registry, so the file on disk matches the
            // map in memory.
            map.write(file);
        } catch (IOException e) {
            result = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR").putExtra(PREFIX + "extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
