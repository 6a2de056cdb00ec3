/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by action strings built from getActionPrefix. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through getStatus and the is… helpers without binding. Outcomes go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or a generic error carrying the status
 * name. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so one must be loaded or set first. CANCEL is acted on from onStartCommand on the main
 * thread.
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
public class Audio551265_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast path below dereferences it, so it must not be used
     * before the service is created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL request; it stays set for the rest of this service
     * instance, so later queued jobs in the same instance see it too.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and by each save, so cancellation in onDestroy and onStartCommand
     * reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it is shared by every instance of this service and outlives a destroyed instance
     * while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio551265_PlaylistManager() {
        super("Audio551265_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop pending work; a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, an active expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a job already
     * running on the worker; the intent is still passed on, so it is later queued and does nothing
     * in onHandleIntent. stopSelf also leads to onDestroy and its checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
                // The default is one day. createLoadIntent sends 0, which turns off the age check.
                final long maxAge =
                        intent.getLongExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; for an empty name the error broadcast
                // still carries the empty FILENAME extra, for null it carries none.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Loads the playlist and reports whether it was loaded, not loaded or cancelled
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when loadPlaylist returned a playlist, so that
                    // playlist is not stored in currentPlaylist and an error is broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent messageIntent = new Intent();
                                messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                messageIntent.putExtra(
                                        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME",
                                        filename);
                                messageIntent.putExtra(
                                        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcaster.sendBroadcast(messageIntent);
                            }
                        } else {
                            // Reached on STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra lets
                            // receivers tell these apart.
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra(
                                    "com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS",
                                    status.name());
                            messageIntent.putExtra(
                                    "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                String filename = null;
                boolean saveOnCompletion = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int typesResId = 0;
                // The four extras name string-array resources holding parallel track data; a
                // missing extra gives 0.
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId =
                            intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId =
                            intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descrResId =
                            intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId =
                            intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // true the later savePlaylist call ends in ERROR_SAVING and an error
                    // broadcast.
                    saveOnCompletion = !"".equals(filename) &&
                            intent.getBooleanExtra(
                            "com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // A CANCEL seen earlier by this instance skips the resource reads and the build
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the id and name of the current playlist and copies its
                        // metadata, so the expanded playlist differs only in the tracks taken from
                        // the four arrays.
                        expander = new Playlist.PlaylistBuilder(playlistId, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descrResId);
                            final String[] types = res.getStringArray(typesResId);
                            expander.description = playlist.description;
                            expander.coverArt = playlist.coverArt;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel on the builder during addTracks or build takes precedence over any
                // playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; currentPlaylist is then replaced and the
                        // EXPANDED broadcast follows.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            messageIntent.putExtra(
                                    "com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                        // Saving runs on the same worker thread after the broadcast, so the status
                        // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveOnCompletion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // nop
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; a cancelled load returns null with the status left at LOADING, and the caller
     * detects it through loader.isCancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAge is one day (86,400,000 ms) and the timestamp is 25 hours
                    // old, so age is 90,000,000 and exceeds it, giving STALE and a null result. A
                    // timestamp in the future gives a negative age and is also stale; a maxAge of
                    // 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // not found: the caller then broadcasts PLAYLIST_NOT_LOADED
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Catches I/O errors other than FileNotFoundException, which the earlier catch
                // takes first.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces loader with one wrapping the playlist; the status is SAVING during the write, which
     * is what keeps onDestroy from cancelling it.
     */
    private void savePlaylist(final Playlist newPlaylist, String filename) {

        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent messageIntent = new Intent();
                messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(
                        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(messageIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so once this returns the new status is visible to
     * getStatus callers in the same process.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored string must be an enum
     * constant name, which setStatus ensures, since valueOf throws on any other text.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager",
                Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        // True while either a load or an expansion is in progress, as seen by the last status
        // written.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent aimed at this service class; its MAX_AGE of 0 makes the load
     * ignore the file timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent =
                new Intent(getActionPrefix() + "action.LOAD", null,
                        ctx, Audio551265_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status field, so callers set the status before calling; every call in this class
     * does so. FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra(
                    "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
