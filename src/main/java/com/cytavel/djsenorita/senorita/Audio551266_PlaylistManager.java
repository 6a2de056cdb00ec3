package com.cytavel.djsenorita.senorita;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Commands run one at a time on the IntentService worker thread, but onStartCommand and onDestroy
 * run on the main thread. That is why the fields shared between them are volatile.
 */
public class Audio551266_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared. Any intent this instance handles afterwards
	 * reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance. It is replaced by a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrored to SharedPreferences by setStatus so that other components can read it through
	 * getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* --- Exported accessors for static data members --- */

	/*
	* Set the current static playlist
	*/
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/*
	 * Get the current static playlist, if any
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/* --- Actions --- */
	
	//Load a playlist from a file
	//Extras: FILENAME, MAX_AGE_MILLISECS
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	//Cancel any running load or expansion
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	//Save the current playlist
	//Extras: FILENAME = file to write to
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	//Expand the current playlist from string-array resources
	//Extras:
	// FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID: the arrays to expand from
	// FILENAME + SAVE_AFTER_EXPANDING: if set and FILENAME is not empty, saves the expanded playlist to FILENAME
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// *** Broadcasts ***
	//Response broadcast when a playlist is loaded
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	//Response broadcast when a playlist is expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	//Response broadcast when a playlist is saved
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	//Response broadcast when a playlist can't be loaded
	//Extras: STATUS, FILENAME
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	//Response broadcast when some error occurred
	//Extras: STATUS, FILENAME (if available), PLAYLIST_ID (if available)
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/**
	 * Get the common prefix of all actions and broadcasts.
	 * @return the common prefix of all actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Extras use a different prefix, so extra keys must not be built from this one.
		return "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.";
	}

	/* --- Extras --- */

	public static final String EXTRA_FILENAME = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. A missing extra means one day, and a value of 0 or less turns off the age
	 * check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS";

	/**
	 * Empty default constructor
	 */
	public Audio551266_PlaylistManager() {
		super("Audio551266_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* --- Lifecycle --- */
	
	@Override public void onDestroy() {
		//Cancel any loads (unless saving) or expansions
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			//Cancel
			if (ACTION_CANCEL.equals(action))
			{
				// Handled here so it takes effect while the worker is still busy with an earlier
				// intent. The CANCEL intent is still queued by super, and onHandleIntent ignores
				// it because no branch matches it.
				cancelled = true;
				//Cancel any loads or expansions
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() with no start id stops the service even while intents are still
				// queued. onDestroy then cancels whatever is running.
				stopSelf();
			}
		}
		// Must run for every intent, CANCEL included, since super is what queues the intent for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/* --- Commands --- */
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			//Load playlist; broadcasts it if fresh, otherwise a NOT_LOADED or ERROR broadcast
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename means the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked before the result, so a playlist read just before a cancel is
					// dropped and never becomes current. The expander may be left over from an
					// earlier EXPAND, and its cancelled state counts here too.
					if (cancelled ||(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// STATUS carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				
    		}
    		//Expand the current playlist
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			// Snapshot of the static field, so the whole expansion works on one playlist.
    			final Playlist playlist = currentPlaylist;
    			if (playlist == null)
    			{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
    			}
    			final String playlistId = playlist.id;
    			// All four ids must be supplied, because 0 is not a valid resource id.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null filename passes this test, but savePlaylist then rejects it and reports
    			// ERROR_SAVING.
    			final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			//Resources-based only
    			Playlist expandedPlaylist = null;
    			if (cancelled)
    			{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
    			}
    			else
    			{
    				final Resources resources = getResources();
    				if (resources != null)
    				{
    					// Stored in the field before building so that ACTION_CANCEL or onDestroy
    					// can cancel it during build().
    					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    					if (expander != null)
    					{
    						final String[] files = resources.getStringArray(filesResId);
    						final String[] titles = resources.getStringArray(titlesResId);
    						final String[] descriptions = resources.getStringArray(descriptionsResId);
    						final String[] trackTypes = resources.getStringArray(trackTypesResId);
    						final Playlist.PlaylistBuilder builder = expander;
    						// Only the tracks come from resources. Type, version, source and extra
    						// are carried over from the original.
    						builder.type = playlist.type;
    						builder.version = playlist.version;
    						builder.source = playlist.source;
    						builder.extra = playlist.extra;
    						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			
    			// If this intent created no builder, this is the builder from an earlier intent,
    			// and its cancelled state decides the outcome.
    			if (expander != null && expander.isCancelled())
    			{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
    			}
    			else if (expandedPlaylist != null)
    			{
					setStatus(PlaylistStatus.EXPANDED);
					// The broadcast below makes the expanded playlist current.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
    				// The save runs after the EXPANDED broadcast, so the status then moves on to
    				// SAVED or ERROR_SAVING.
    				if (saveAfterExpanding)
    				{
                        savePlaylist(expandedPlaylist, filename);
    				}
    			}
    			else
    			{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
    			}
    		}
    		//Save
    		else if (ACTION_SAVE.equals(action))
    		{
				setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
    		}
		}
	}
	
	/* --- Operations --- */
	
	//Load the playlist synchronously
	//Returns null if the playlist is stale, not found, cancelled or can't be read
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try
    	{
			if (loader != null)
    		{
    			// Taken before load(), so the time spent loading does not add to the age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// On cancel this returns null and leaves the status as LOADING; a failure is an
    			// error.
    			if (!loader.isCancelled() && !loader.isFailed())
    			{
    				final long nowFetchAgeMillisecs = now - loader.timestamp;
    				// A negative age (fetchedAt in the future) also counts as stale. For example,
    				// with maxAge 86400000 a fetch 90000000 ms old is stale.
    				if (maxAgeMillisecs > 0 && (nowFetchAgeMillisecs < 0 || nowFetchAgeMillisecs > maxAgeMillisecs))	//stale
    				{
						setStatus(PlaylistStatus.STALE);
    				}
    				else
    				{
    					playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    			else if (loader.isFailed())
    			{
					setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    	}
    	catch (FileNotFoundException fnfe)
    	{
			// Caught before IOException, its superclass, so a missing file gives NOT_FOUND and not
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException  ioe)
    	{
    		ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
    	}

		return playlist;
	}

	//Save a playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field. While the status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
						
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				// Returning here skips the error broadcast. An IOException falls through to it
				// instead.
				return;	//success
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/* --- Status --- */

	private void setStatus (PlaylistStatus status)
	{
		// The field is set first, so broadcasts report the new status even if the preferences
		// cannot be written.
		this.status = status;
		// commit() writes synchronously on the worker thread.
		SharedPreferences sp = getSharedPreferences(PlaylistManager_PreferencesName, Context.MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor spe = sp.edit();
		if (spe == null) return;
		spe.putString(PlaylistManager_PreferencesStatusKey, status.name());
		spe.commit();
	}
	
	/**
	 * Returns the last status written, which persists after this service stops.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PlaylistManager_PreferencesName, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PlaylistManager_PreferencesStatusKey))
			status = PlaylistStatus.valueOf(sp.getString(PlaylistManager_PreferencesStatusKey, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist of any age is loaded.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio551266_PlaylistManager.class);
		intent.putExtra(Audio551266_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio551266_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/* --- Broadcasts --- */

	//Broadcasts the Playlist and the file
	private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			//Keep the loaded playlist as the current one
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	//Broadcasts the expanded Playlist but not the file
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			//Keep the expanded playlist as the current one
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

    private void broadcastError (String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status at the time of sending, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

	/* --- Status persistence --- */
	public static final String PlaylistManager_PreferencesName = "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager";
	public static final String PlaylistManager_PreferencesStatusKey = "STATUS";
	
}
