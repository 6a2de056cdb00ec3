/*
 * Background service that saves the map registered with AudioCacheService under the requested name
 * to the file of that name in app storage. Each start puts the service in the foreground with
 * notification id 2 before the request is queued. The static startForeground helper is shared with
 * AudioCacheUpdater, so both services show the same notification. The result goes out as a local
 * broadcast.
 */
package com.cytavel.djsenorita.senorita;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file in app storage, then broadcasts
 * SAVED, or ERROR, with FILENAME. Started as a foreground service, it enters the foreground at
 * once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.cytavel.djsenorita.senorita.extra.FILENAME";
    /** The notification of the cache file services, apart from the download notification. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Enters the foreground with a quiet notification on AudioCacheService's channel. */
    static void startForeground(Service service) {
        // Both services pass the same id, so repeated starts update one notification rather than
        // adding more.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent, so the service is in the foreground
        // before its work begins.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.lookupMap(filename);
        // Starts as ERROR, so a name with no registered map reports failure without writing
        // anything.
        String result = "ERROR";
        if (map != null) {
            try {
                // AudioCacheMap.write goes through a temporary file, so a failed save leaves the
                // previous file in place.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast." + result)
                        .putExtra(FILENAME, filename));
    }
}
