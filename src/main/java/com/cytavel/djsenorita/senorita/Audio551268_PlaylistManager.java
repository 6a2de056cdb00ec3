/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step is recorded both in the volatile
 * status field and in SharedPreferences, so other components can read the progress through the
 * static getStatus helpers. LOAD reads a file through a PlaylistLoader, rejects it if it is older
 * than the allowed age, and stores the result in the static currentPlaylist. EXPAND rebuilds that
 * current playlist with tracks from four string-array resources and can save it afterwards; SAVE
 * writes it to a file. CANCEL is handled on the main thread in onStartCommand, which flags the
 * loader and expander so the worker's checks see the cancellation.
 */
package com.cytavel.djsenorita.senorita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio551268_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * can use it; broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * cancel them from the main thread; savePlaylist also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set from the main thread by a CANCEL intent, and read by the worker before expanding and
     * after loading.
     */
    private volatile boolean cancelRequested;

    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it to avoid cancelling a save,
     * and error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and by static callers: successful LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio551268_PlaylistManager() {
        super("Audio551268_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Callers append action suffixes to this; it ends in a dot, so ".action.LOAD" becomes
     * "<package>..action.LOAD" unless the dot is dropped from the suffix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PACKAGE + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Proactively cancel any outstanding threads
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether or not a save is running; cancelling only stops an
        // expansion that is still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is checked here rather than in onHandleIntent because IntentService runs intents
        // one after another, so a queued CANCEL would only be reached after the work it is meant
        // to stop had finished.
        if (intent != null && (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            // Proactively cancel any outstanding threads
            if (loader != null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null){
                expander.cancel();
            }

            // The intent still passes to super below and is queued, but onHandleIntent does
            // nothing for CANCEL; stopping the service also runs onDestroy's cancellation.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAgeInMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation takes precedence over the result: even a playlist that loaded
                    // is reported as CANCELLED_LOADING through the error broadcast and is not
                    // stored.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        // broadcast loaded event
                        if (loadedPlaylist != null) {
                            Intent dataIntent = new Intent();
                            dataIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED);
                            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            dataIntent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            dataIntent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(dataIntent);
                        }

                    } else {
                        Intent dataIntent = new Intent();
                        dataIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
                        dataIntent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        dataIntent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(dataIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expand stored, so a LOAD must have
                // succeeded first.
                final Playlist loadedPlaylist = Audio551268_PlaylistManager.getCurrentPlaylist();
                final String loadedPlaylistId = (loadedPlaylist != null) ? loadedPlaylist.id : null;

                final Playlist playlist;

                // All four ids must be supplied: a missing extra gives 0, which is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // later rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // This only catches a cancel that arrived before this intent started; a cancel
                // during the build is caught by the expander check further down.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    playlist = null;
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the current playlist's id, name, title, album,
                        // artist and description, and its tracks come from the four resource
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.title = loadedPlaylist.title;
                            expander.album = loadedPlaylist.album;
                            expander.artist = loadedPlaylist.artist;
                            expander.description = loadedPlaylist.description;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The cancel check comes first, so a build that was cancelled is reported as
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (playlist != null) {
                    // The order is: status EXPANDED, notify AudioService, replace currentPlaylist,
                    // broadcast the id, and then an optional save, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent dataIntent = new Intent();
                        dataIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        dataIntent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(dataIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String outputFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(Audio551268_PlaylistManager.getCurrentPlaylist(), outputFilename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; in every other case it returns
     * null and leaves a status that explains why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
     * unchanged after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // attempt and does not grow with the time the read takes.
                long loadAttemptTimeInMillisecs = System.currentTimeMillis();
                loader.load(Audio551268_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancel leaves the status as it is; a failure is an error.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with a timestamp of 1000 and an attempt at 5000, the age is
                    // 4000; with a limit of 3600 that is STALE, and with a limit of 0 the check is
                    // skipped.
                    long ageInMillisecs = loadAttemptTimeInMillisecs - loader.timestamp;

                    // A negative age means the file's timestamp is later than the attempt, and it
                    // is also treated as stale.
                    if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // getPlaylist is called only after the age check passes, so a stale file
                        // is never turned into a playlist.
                        loadedPlaylist = loader.getPlaylist(Audio551268_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);

                        // notify the AudioService
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Success returns early with a SAVED broadcast; a null playlist, a null or empty filename, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String outputFilename) {
        if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here, which is why onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio551268_PlaylistManager.this, outputFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent statusIntent = new Intent();
                statusIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, outputFilename);
                broadcastManager.sendBroadcast(statusIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so a static getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
        if (prefsEditor != null) {
            prefsEditor.putString(PLAYLIST_MANAGER_PREFS_STATUS, newStatus.name());
            prefsEditor.commit();
        }
    }

    /**
     * Reads the persisted status, not the field, so it works from any component with a Context;
     * with no stored value it returns UNKNOWN, and valueOf throws IllegalArgumentException for a
     * string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    /**
     * This and the two helpers below report the last persisted status, not whether a worker is
     * running at this moment.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = Audio551268_PlaylistManager.getStatus(context);
        return (lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = getStatus(context);
        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = getStatus(context);
        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 means any file that loads is
     * accepted, however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio551268_PlaylistManager.class);
        intent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(Audio551268_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are non-null, so receivers must check that these extras exist.
     */
    private void broadcastError(String filename, String loadedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (loadedPlaylistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

//----------------------------------------------------------------
// constants
//----------------------------------------------------------------
    private static final String PLAYLIST_MANAGER_PACKAGE = "com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager";

    // extras use a prefix without the "Audio551268" part
    private static final String PLAYLIST_MANAGER_EXTRAS_PACKAGE = "com.cytavel.djsenorita.senorita.PlaylistManager";

    /**
     * Key under which setStatus stores the status name, in preferences named after
     * PLAYLIST_MANAGER_PACKAGE.
     */
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Broadcast actions use the full package prefix, while extra keys below use the shorter extras
     * prefix.
     */
    private static final String PLAYLIST_MANAGER_ERROR = PLAYLIST_MANAGER_PACKAGE + ".broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_SAVED";

    /**
     * Actions that onHandleIntent and onStartCommand compare with intent.getAction().
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_PACKAGE + ".action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_PACKAGE + ".action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL";

    /**
     * The same keys serve incoming intents and outgoing broadcasts, so FILENAME and PLAYLIST_ID
     * carry the same meaning in both directions.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.STATUS";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRAS_PACKAGE + ".extra.PLAYLIST_ID";
}
