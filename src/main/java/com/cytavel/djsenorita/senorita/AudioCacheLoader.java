/*
 * Background service that loads one cache file by the name in the request and registers the parsed
 * map with AudioCacheService under that name. It reports the outcome by a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. Requests are handled one at a time on the
 * IntentService worker thread.
 */
package com.cytavel.djsenorita.senorita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app storage and registers its map under that name, then
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.cytavel.djsenorita.senorita.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.cytavel.djsenorita.senorita.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(FILENAME);
        String result;
        try {
            // The map is registered only when the whole file parses; a single bad line leaves no
            // map registered under the name.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast." + result)
                        .putExtra(FILENAME, filename)
                        .putExtra(MERGE_AND_DELETE, request.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
