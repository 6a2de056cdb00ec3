/*
 * Runs an Android service that keeps the in-memory audio cache map for the current cache file. It
 * drives separate loader, saver, updater and downloader services through intents and learns their
 * outcomes from local broadcasts caught by four inner receivers. Maps for other files sit in a
 * static registry keyed by filename, which is how a map is handed to a save and how switching back
 * to a known file reuses its map without reloading. loadingFilename and savingFilename name the
 * load and save in flight, and lastChangeTime against lastSaveTime decides whether a save is
 * needed. Downloads are counted in activeDownloads and tracked by URL in queuedUrls, and the
 * service stays in the foreground until that count drops back to zero.
 */
package com.cytavel.djsenorita.senorita;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
AudioCacheService sets up the AudioCacheMap and coordinates the AudioCacheLoader,
AudioCacheSaver, AudioCacheUpdater and FileDownloader when switching amongst
multiple cached maps.
*/
public class AudioCacheService extends Service implements CacheServiceCallback{

    /**
     * Delivers only within this process; every status, result and error this service reports goes
     * out through it, and all four receivers are registered on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra listener that statusCallback calls after broadcasting each status change;
     * while it is null that step is skipped.
     */
    private StatusListener statusListener;
    /**
     * Wall-clock milliseconds. statusCallback and a finished merge stamp this, and isSaveNeeded
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save reports SAVED, and then to the time that save started rather than the
     * time it finished.
     */
    private long lastSaveTime;
    /**
     * Stamped when startSaverService launches a save; the saver receiver copies it into
     * lastSaveTime on success.
     */
    private long saveStartTime;
    /**
     * Name of the load in flight, or "" when none; startLoader drops a second request for the same
     * name, and non-merge loader results for other names are mostly ignored.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none; startSaverService drops a second request for
     * the same name, and saver results for other names are ignored.
     */
    private String savingFilename;
    /**
     * The cache file whose map is cacheMap; "" until a switch sets it. SAVE_CACHE and LOAD_CACHE
     * fall back to it when no filename is given.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; every saver result starts and then clears it, and
     * startLoader clears it when that file is loaded directly.
     */
    private String pendingFilename = "";
    /**
     * Incremented once per download started by enqueueDownload and decremented by the receivers
     * when a download ends; at zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Static, so it is shared by every instance in the process and survives onDestroy;
     * getCacheRegistry creates it on first use.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created by markQueued on demand and set back to null whenever its last entry is removed, so
     * null and empty both mean nothing is queued.
     */
    private Set<String> queuedUrls;
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path; attached to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(final String key, final String path, final boolean deleted) {
            if(deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The initial map; onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Attached to whichever map is current; stamping lastChangeTime here is what makes
     * isSaveNeeded true after any status change.
     */
    private CacheServiceCallback.StatusListener statusCallback = new CacheServiceCallback.StatusListener(){
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, state);

            if(statusListener != null){
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder passes, and the channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= 26){
            final NotificationChannel channel = new NotificationChannel("audio_cache"
                    , getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a map that is null or the shared EMPTY instance, so the map always has
        // callbacks that can be attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(mapCallback);
        }

        // Without this, status changes on the initial map would stamp nothing and broadcast
        // nothing.
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered only while its field is null, so it is never registered
        // twice; onDestroy unregisters it and sets the field back to null. Each filter lists
        // exactly the actions its receiver branches on, and an action missing here never reaches
        // that branch.
        if(downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight, so the first save
                // request is not dropped by the name guard.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the first load request must not match a stale loading name.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cytavel.djsenorita.senorita.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cytavel.djsenorita.senorita.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action; an unmatched action does nothing, and START and
        // SET_ITEM start the service without further work.
        final String action = intent.getAction();

        if(action.equals("com.cytavel.djsenorita.senorita.AudioCache.action.START")){

        }else if(action.equals("com.cytavel.djsenorita.senorita.AudioCache.action.SAVE_CACHE")){
            // Example: SAVE_CACHE with no FILENAME extra while currentFilename is "a.cache" saves
            // "a.cache"; if both are empty, nothing is saved.
            String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = currentFilename;
            if(filename == null || filename.length() <= 0){
                //We can't save cache because there is none specified
            }else{
                // With ONLY_IF_CHANGED set, the save runs only when a change was stamped after the
                // start of the last successful save.
                final boolean onlyIfChanged = intent.getBooleanExtra("com.cytavel.djsenorita.senorita.extra.ONLY_IF_CHANGED", false);
                if(!onlyIfChanged || isSaveNeeded()) {
                    startSave(filename);
                }
            }

        }else if(action.equals("com.cytavel.djsenorita.senorita.AudioCache.action.LOAD_CACHE")){
            // Same fallback as SAVE_CACHE; an empty result skips the load.
            String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = currentFilename;
            if(filename == null
                    || filename.length() <= 0){
                //We can't load a cache because it wasn't supplied
            }else {
                startLoader(filename);
            }

        }else if(action.equals("com.cytavel.djsenorita.senorita.AudioCache.action.SET_ITEM")){

        }else if(action.equals("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD")){
            // Extras are handed unchanged to enqueueDownload, which handles a null or empty URL by
            // returning false.
            final String url = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cytavel.djsenorita.senorita.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT");

            enqueueDownload(url, overwrite, autoplay, autoPlayIntent);
        }else if(action.equals("com.cytavel.djsenorita.senorita.AudioCache.action.DELETE")){
            final String url = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
            deleteFromCache(url);
        }

        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /************Saving********************/
    private void saveIfChanged(){
        // Saves under currentFilename; when that is "", startSaverService ignores the request.
        if(isSaveNeeded()){
            System.currentTimeMillis();
            startSaverService(currentFilename, cacheMap);
        }
    }
    private void startSave(final String filename) {
        startSaverService(filename, cacheMap);
    }

    /**
     * Requires a non-empty filename and a non-null map, otherwise nothing happens.
     */
    private void startSaverService(final String filename, final AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(map != null){
                // A save for this name is already running, so the request is dropped. Changes made
                // after that save started keep lastChangeTime ahead of saveStartTime, so a later
                // saveIfChanged still saves them.
                if(filename.equals(savingFilename)){

                }else {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);

                    // The intent carries only the filename; the map itself is handed over through
                    // the static registry under that name.
                    registerMap(filename, map);
                    intent.putExtra("com.cytavel.djsenorita.senorita.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Stamped before the saver starts, so changes made while it runs count as
                    // unsaved once SAVED arrives.
                    saveStartTime = System.currentTimeMillis();

                    //Calling startForegroundService to get around required
                    //startForeground restriction in Android O and call startService on older APIs
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /************Loading********************/
    final void startLoader(final String filename){
        // Only the loadingFilename guard stops duplicates; the loader is started with plain
        // startService, not as a foreground service.
        if(filename != null && filename.length() > 0){
            if(filename.equals(loadingFilename)){

            }else {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.cytavel.djsenorita.senorita.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                // A direct load of the pending file makes the deferred load unnecessary.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry; an empty or null filename is ignored. Example:
     * registerMap("a.cache", m) and then registerMap("a.cache", null) leave no entry for
     * "a.cache".
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if(filename != null && filename.length() > 0){
            final Map<String,AudioCacheMap> registry = getCacheRegistry();

            if(registry != null){
                if(map != null) {
                    registry.put(filename, map);
                }else{
                    registry.remove(filename);
                }
            }
        }
    }

    /**
     * Creates the ConcurrentHashMap on first use; lookupMap does not call this and simply returns
     * null until something is registered.
     */
    private static Map<String,AudioCacheMap> getCacheRegistry(){
        if(cacheRegistry == null){
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        return cacheRegistry;
    }

    /**
     * Returns null for an empty name, before any registration, or when no map is registered under
     * the name.
     */
    public static AudioCacheMap lookupMap(final String filename){
        if(filename != null && filename.length() > 0){
            if(cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    public final void mergeCacheFile(final String filename){
        if(filename.length() <= 0){
        }else {
            boolean notFound = false;
            final int fileNameLength = filename.length();

            if(fileNameLength > 0) {
                // Merge candidates are remembered in private preferences as "notfound_<filename>"
                // once markNotFound flags them.
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService"
                        , Context.MODE_PRIVATE);

                if(prefs != null){
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // A flagged file is skipped, and merging the current file into itself is skipped too.
            if(notFound){
                //Cache file not found - no need to keep trying to merge it.
            }else if(!filename.equals(currentFilename)){
                // loadingFilename is not set here, so the duplicate guard does not apply; the
                // result is handled by the merge branch of the loader receiver through the
                // MERGE_AND_DELETE extra.
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.cytavel.djsenorita.senorita.extra.FILENAME", filename);
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /*
    * switchCache
    *
    * Makes the given file the current cache. A map already registered for the
    * file is reused (and, if autoMerge is set, the current in-memory map is
    * merged into it); otherwise a new map, with the in-memory map merged into
    * it if autoMerge is set, is registered and the file is loaded.
    * */
    private void switchCache(final String filename, final boolean autoMerge){

        // Null when the name is empty, nothing is registered yet, or the file has no map.
        final AudioCacheMap existingMap = lookupMap(filename);

        if(existingMap == null) {
            final AudioCacheMap oldMap = cacheMap;
            // The new map starts empty, and the loader's result is what fills the registered map.
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusCallback;
            if(autoMerge && oldMap != null) {
                cacheMap.mergeFrom(oldMap);
            }
            //Register the new map before loading so repeated switches reuse it.
            registerMap(filename, cacheMap);
            startLoader(filename);
        }else {
            // A map taken from the registry may be one whose callbacks onDestroy cleared, so both
            // are reattached before it becomes current.
            existingMap.deleteCallback = mapCallback;
            //The destination of a merge receives the status callbacks
            existingMap.statusCallback = statusCallback;
            // The identity check stops a map from being merged into itself when the registered map
            // already is the current one.
            if(autoMerge && cacheMap != null && existingMap != cacheMap) {
                existingMap.mergeFrom(cacheMap);
            }
            cacheMap = existingMap;
        }

        // Set last; loader results compare against it when they arrive later, which is why a load
        // for a file switched away from is not applied.
        currentFilename = filename;
    }

    public final void setCurrentFile(final String filename) {
        // Expects a non-null filename; an empty one does nothing.
        if(filename.length() <= 0){
        }else {
            // With no map there is nothing to save, so control falls through to a plain switch
            // without merging.
            if (cacheMap == null) {
            } else {
                if (filename.equals(currentFilename)) {
                    // Example: setCurrentFile("a.cache") twice in a row does no work the second
                    // time.
                    return; //If it hasn't changed, nothing to do
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    //It wasn't set before so there is nothing to save
                    switchCache(filename, true);
                    return;
                }

                //Register the AudioCacheMap for the old file name
                registerMap(currentFilename, cacheMap);
                startSave(currentFilename); //Saver will register it for the old filename.
            }

            // No merge here, so entries from the old file stay with the old file's map.
            switchCache(filename, false);
        }
    }

    /**
     * Example: a change stamped at 1300 after a save that started at 1200 and finished gives 1300
     * > 1200, so another save is needed.
     */
    private boolean isSaveNeeded(){
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Keys are kept once each; adding a queued key again has no effect.
     */
    private void markQueued(final String key){
        if(queuedUrls == null){
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(key);
    }

    final boolean isQueued(final String url){
        // Null-safe: a null key or no queue answers false.
        return (queuedUrls != null && url != null && queuedUrls.contains(url));
    }

    public final boolean download(final String key) {
        // Plain download: no overwrite and no autoplay.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Because the one builder is reused, settings such as the progress bar stay until they are set
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean enqueueDownload(final String key, final boolean overwrite
            , final boolean autoPlay, final PendingIntent autoPlayIntent) {

        // A key already queued is reported as success with no second download, notification or
        // count increment.
        if(isQueued(key)){
            return true; //It has already been queued
        }

        // Built before the checks; the content text is cleared so a previous download's file name
        // is not shown.
        final Notification notification = getNotificationBuilder().setContentText("").build();

        AudioCacheMap map = cacheMap;

        // False is returned when there is no map or the key is empty, or when the cache is
        // unavailable.
        if(map != null && key != null && key.length() > 0) {

            // Unless overwriting, a cached key whose file still exists is served at once; if the
            // map lists the key but the file is gone, the code falls through and downloads it
            // again.
            if (!overwrite && map.isCached(key)) {
                final String path = map.getPath(key);
                final File file = new File(path);
                if (file.exists()) {
                    map.setStatus(key, CacheItem.CacheState.READY);
                    broadcastCached(key, path);
                    // Autoplay fires immediately for a cached file; a cancelled PendingIntent is
                    // ignored.
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }

            // Nothing is queued unless CachePrefs reports the cache available, in which case the
            // method returns false.
            if (CachePrefs.isCacheAvailable()) {
                map.setStatus(key, CacheItem.CacheState.QUEUED);

                // The map's directory must exist before a temp path inside it is handed to the
                // downloader.
                new File(map.getDirectory()).mkdirs();
                final String tempPath = map.createTempPath(key);
                // The temp path is stored in the map first, and TO_PATH then reads it back from
                // the map.
                map.setPath(key, tempPath);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", key);
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH", map.getPath(key));
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", autoPlay);
                // Tags the download with the file current at its start; the downloader receiver
                // compares this to currentFilename when the download ends, which may differ after
                // a switch.
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                intent.putExtra("com.cytavel.djsenorita.senorita.extra.OVERWRITE", false); //We already handled overwrite option
                final ArrayList<String> cannotList = new ArrayList<String>();
                cannotList.add("text/html");
                intent.putStringArrayListExtra("com.cytavel.djsenorita.senorita.extra.UNACCEPTABLE_MIME_TYPES", cannotList);

                // Incremented before startForeground; each increment is matched by one decrement
                // when a receiver sees the download end for a queued key.
                ++activeDownloads;
                // Uses the same notification id that the PROGRESS branch later updates through
                // notificationManager.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Marked after the downloader starts, so a second call for this key returns at the
                // isQueued check.
                markQueued(key);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(final String key) {
        final AudioCacheMap map = cacheMap;
        if(map != null && key != null && key.length() > 0){
            final CacheItem.CacheState state = map.getStatus(key);
            // Only a download still QUEUED or DOWNLOADING is cancelled; the outcome comes back as
            // the downloader's CANCELLED broadcast, which updates status and counters.
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.cytavel.djsenorita.senorita.FileDownloader.action.CANCEL"
                        , null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", key);
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteFromCache(final String key) {
        // Only a key the map reports as cached is handled, and only while the cache is available;
        // otherwise it returns false.
        if(cacheMap != null
                && key != null
                && key.length() > 0
                && CachePrefs.isCacheAvailable()
                && cacheMap.isCached(key)) {

            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {

                    // The file is deleted off the calling thread; the map and broadcasts are
                    // updated only when the result comes back.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // A deleted file is unpinned and set READY, the same as a file
                                // that never existed.
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } else {
                    //the cache file never existed
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            // True once the key was cached, even when the path is empty or the deletion has not
            // finished yet.
            return true;
        }
        return false;
    }

    /**********************************************************************/
    /**************Interface**************************************************/
    /**********************************************************************/
    @Override
    public final CacheItem getItem(final String key){
        // After onDestroy clears cacheMap, these methods return CacheItem.empty(), false or "" and
        // setters do nothing.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }
    @Override
    public final boolean isRegistered(final String key){
        return (cacheMap != null ? cacheMap.isRegistered(key) : false);
    }
    @Override
    public final boolean isCached(final String key){
        return (cacheMap != null ? cacheMap.isCached(key) : false);
    }
    @Override
    public final void setPinned(final String key, final boolean pinned){
        if(cacheMap != null)
            cacheMap.setPinned(key, pinned);
    }
    @Override
    public final void setProgress2(final String key, final int progress2){
        // The interface's setProgress2 value is stored with the map's setProgress.
        if(cacheMap != null)
            cacheMap.setProgress(key, progress2);
    }
    @Override
    public final void setStatus(final String key, final CacheItem.CacheState state){
        if(cacheMap != null)
            cacheMap.setStatus(key, state);
    }
    public final String getPath(final String key){
        return (cacheMap != null ? cacheMap.getPath(key) : "");
    }

    @Override
    public void onDestroy(){
        // Receivers go first, so results of work still running no longer reach this instance.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, since startSaverService ignores a null map; with
        // the saver receiver already gone, this save's result is not recorded here.
        saveIfChanged();

        if(cacheMap != null){
            // Maps can outlive the service in the static registry, so their callbacks into this
            // instance are removed.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(final Intent intent){
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The state is sent as its enum name under STATUS and the key under FILE.
     */
    private void broadcastStatus(final String key, final CacheItem.CacheState state){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.STATUS", state.name());
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent when enqueueDownload finds the file already cached and on disk.
     */
    private void broadcastCached(final String key, final String path){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", key);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastDownloading(final String key, final String path){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.DOWNLOADING");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", key);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastSaved(final String filename){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDownloaded(final String key, final String path){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", key);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastLoaded(final String filename){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(final String filename){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDeleted(final String key, final String path){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", key);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries an empty FILE extra, so listeners cannot tell which item failed.
     */
    final void broadcastError(){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILE", "");
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the message and the key; used for failed deletes.
     */
    final void broadcastErrorMessage(final String key, final String message){
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }


    /**
     * Static and given a Context, so it is called from the inner receivers with the outer
     * instance.
     */
    private static void markNotFound(final Context context, final String filename){
        if(filename != null && filename.length() > 0){
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService"
                    , Context.MODE_PRIVATE);

            if(prefs != null){
                final SharedPreferences.Editor editor = prefs.edit();

                if(editor != null){
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background; mergeCacheFile reads the flag back from the
                    // same preferences file.
                    editor.apply();
                }
            }
        }
    }




    /**
     * Handles results from AudioCacheLoader, sorting them by the MERGE_AND_DELETE extra and by
     * whether the file is the current or the loading one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.LOADED".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    final boolean merge = intent.getBooleanExtra(
                            "com.cytavel.djsenorita.senorita.extra.MERGE_AND_DELETE", false);
                    if(merge){
                        //Merge the current map into the map loaded for this file, make it
                        //the current map, then delete the file and forget its registration.
                        boolean merged = false;

                        // Merges only into a file other than the current one, and only when a map
                        // is registered for it; otherwise nothing changes and no LOADED broadcast
                        // is sent.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {

                            final AudioCacheMap map = lookupMap(filename);

                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = mapCallback;
                                    map.statusCallback = statusCallback;
                                    // The identity check stops a map from being merged into
                                    // itself.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;
                                    // Maps the current name to the merged map; registerMap ignores
                                    // this when currentFilename is "".
                                    registerMap(currentFilename, cacheMap);
                                }
                                // The merged file is looked up in the app's private files
                                // directory; its delete result is ignored.
                                final File file = getFileStreamPath(filename);
                                if(file != null){
                                    final String path = file.getAbsolutePath();
                                    if(file.exists()){
                                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {

                                            }
                                        });
                                        task.execute(path);
                                    }
                                }

                                markNotFound(AudioCacheService.this, filename); //Mark as not found so it isn't merged again.
                                if(filename != null && filename.length() > 0 && cacheRegistry != null){
                                    // Dropping the entry means a later lookup of this file finds
                                    // no map.
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes isSaveNeeded true, so the merged data is
                            // saved at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }else if(filename.equals(currentFilename)){
                        // switchCache reuses a map already registered for this file and merges the
                        // in-memory map into it when the two differ. With none registered, it
                        // creates an empty map and asks for a load, which is dropped because
                        // loadingFilename still names this file. A load that finishes after a
                        // switch to another file skips this branch.
                        switchCache(filename, true);

                        if(filename.equals(pendingFilename)){
                            pendingFilename = "";
                        }

                        // Marks the loaded data as a change, so isSaveNeeded reports true until a
                        // save started after this succeeds.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Clearing the name lets a later load of the same file go through.
                        loadingFilename = "";
                    }else if(filename.equals(loadingFilename)){
                        // Only frees the file's name, so a later load of it is not dropped.
                        loadingFilename = "";
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");

                // A cancel for a file other than the loading one is ignored.
                if(filename != null && filename.equals(loadingFilename)){
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra(
                        "com.cytavel.djsenorita.senorita.extra.MERGE_AND_DELETE", false);

                // A missing merge file is flagged so mergeCacheFile never asks for it again; a
                // normal load reports a generic error only when the file is the one loading.
                if(merge){
                    markNotFound(AudioCacheService.this, filename);
                }else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheLoader.broadcast.ERROR".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra(
                        "com.cytavel.djsenorita.senorita.extra.MERGE_AND_DELETE", false);

                // Merge errors are neither reported nor flagged, so mergeCacheFile will try that
                // file again.
                if(!merge && filename != null && filename.equals(loadingFilename)){
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the file in savingFilename; any result frees the
     * name and starts a pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast.SAVED".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)){
                    // Only a successful save stamps lastSaveTime, with the time the save started,
                    // so a change made while it ran still makes isSaveNeeded true.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFilename = "";
                    // A deferred load starts only after the save ends, whatever the outcome.
                    if(pendingFilename != null && pendingFilename.length() > 0){
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");

                // Cancelled and failed saves leave lastSaveTime as it was, so isSaveNeeded keeps
                // reporting the change.
                if(filename != null && filename.equals(savingFilename)){
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0){
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheSaver.broadcast.ERROR".equals(action)){
                final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)){
                    broadcastError();

                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0){
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events; each branch acts only when the download was tagged with the
     * current file or the current map already knows the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.AUDIO_CACHE_FILENAME");
            // Compared at receipt time. Example: a download tagged "a.cache" that ends after a
            // switch to "b.cache" is not current, so its result is forwarded to the updater.
            final boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || cacheMap.isRegistered(key)) {
                        final String path = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // Marking the key here means its end event counts as this service's
                        // download and decrements activeDownloads.
                        markQueued(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || cacheMap.isRegistered(key)) {
                        final String path = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH");
                        // Downloaded files are pinned; deleteFromCache is what unpins them.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        if(intent.getBooleanExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before the key is removed from the queue, since isQueued would
                        // answer false afterwards.
                        boolean wasMine = (isCurrentCache || isQueued(key));
                        if(queuedUrls != null) {
                            queuedUrls.remove(key);
                            if(queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: with two downloads active, the first to finish leaves 1 and
                        // nothing else happens; the second leaves 0, which triggers saveIfChanged
                        // and stopForeground(true), removing the notification. Clamping at 0 keeps
                        // extra end events from making it negative.
                        if(wasMine){
                            --activeDownloads;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so the updater records it there;
                    // the result returns through the updater receiver.
                    if(!isCurrentCache) {
                        final String path = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH");

                        if(filename != null && filename.length() > 0) {
                            if(key != null && key.length() > 0) {
                                if(path != null && path.length() > 0) {
                                    //Calling startForegroundService to get around required
                                    //startForeground restriction in Android O and call startService on older APIs
                                    final Intent downloadedIntent = new Intent(
                                            "com.cytavel.djsenorita.senorita.AudioCacheUpdater.action.SET_DOWNLOADED"
                                            , null, getApplicationContext()
                                            , AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras are copied, including the autoplay
                                        // PendingIntent, before the key, path and filename are
                                        // added.
                                        downloadedIntent.putExtras(intent.getExtras());
                                    }
                                    if (cacheMap.isRegistered(key)) {
                                        // The current map's entry already played it above.
                                        downloadedIntent.removeExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY");
                                    }
                                    downloadedIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUDIO_CACHE_FILENAME", filename);
                                    downloadedIntent.putExtra("com.cytavel.djsenorita.senorita.extra.KEY", key);
                                    downloadedIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PATH", path);

                                    // Started through ContextCompat, which uses
                                    // startForegroundService on Android O and later and
                                    // startService on older versions.
                                    ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                                }
                            }
                        }

                    }
                }
            }else if("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.PROGRESS".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || cacheMap.isRegistered(key)) {

                        final long progressBytes = intent.getLongExtra("com.cytavel.djsenorita.senorita.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.cytavel.djsenorita.senorita.extra.TOTAL_BYTES", 0);

                        String name = "";
                        final String destPath = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.TO_PATH");
                        if(destPath != null){
                            // Shows only the file name. Example: "/data/cache/song.tmp" gives
                            // "song.tmp", and a path with no slash is shown whole.
                            int slashPos = destPath.lastIndexOf('/');
                            if(slashPos < 0)
                                slashPos = destPath.lastIndexOf('\\');

                            if(slashPos >= 0)
                                name = destPath.substring(slashPos + 1);
                            else
                                name = destPath;
                        }
                        // Byte counts are cast to int for the notification's progress bar.
                        final Notification notification
                                = getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();

                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.CANCELLED".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || cacheMap.isRegistered(key)) {

                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // Only a download counted as this service's is removed from the queue and
                        // decrements the count.
                        boolean wasMine = (isCurrentCache || isQueued(key));

                        if(wasMine) {
                            if(queuedUrls != null) {
                                queuedUrls.remove(key);
                                if(queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.FileDownloader.broadcast.ERROR".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || cacheMap.isRegistered(key)) {

                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        final String errMsg = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is forwarded in the ERROR broadcast;
                        // otherwise the plain error broadcast is sent.
                        if(errMsg != null && errMsg.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cytavel.djsenorita.senorita.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FILE", errMsg);
                            broadcastManager.sendBroadcast(errorIntent);
                        }else {
                            broadcastError();
                        }

                        boolean wasMine = (isCurrentCache || isQueued(key));

                        if(wasMine) {
                            if(queuedUrls != null) {
                                queuedUrls.remove(key);
                                if(queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads forwarded to a cache file that is not
     * current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.cytavel.djsenorita.senorita.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.KEY");
                if(key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.PATH");

                    // Autoplay runs here only if the downloader receiver did not remove the flag,
                    // that is when the current map did not know the key.
                    if (intent.getBooleanExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key still queued is this service's download, so it is removed and counted
                    // down; a key already handled by the downloader receiver is only broadcast
                    // again.
                    if (isQueued(key)) {
                        if(queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.KEY");
                // Cancelled and failed updates only settle the queue and the count; no status is
                // set on the map.
                if(key != null
                    && key.length() > 0
                    && isQueued(key)) {

                    if(queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }else if("com.cytavel.djsenorita.senorita.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                final String key = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.KEY");
                if(key != null
                    && key.length() > 0
                    && isQueued(key)) {

                    if(queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
