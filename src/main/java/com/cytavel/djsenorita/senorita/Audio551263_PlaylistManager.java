/*
 * Background service that loads, expands and saves playlists, one intent at a time on the
 * IntentService worker thread. Cancel requests are caught in onStartCommand on the main thread and
 * set flags and loader or builder state that the worker checks. Each step goes through setStatus,
 * which stores the status in shared preferences, so the static readStatus and isBusy helpers can
 * query progress from other components. Results go out as local broadcasts. Expand and save work
 * on the static currentPlaylist, which a successful load or expand, or setCurrentPlaylist,
 * replaces.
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
 * Playlist Processing
 *  Loading
 *  Expanding
 *  Saving
 */
public class Audio551263_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and checked by the load and expand paths on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, which is used for saving as well as loading. onStartCommand
	 * and onDestroy cancel it by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance. Expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio551263_PlaylistManager() {
		super("Audio551263_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio551263_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio551263_PlaylistManager.currentPlaylist;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();

	    // Get a reference to the LocalBroadcastManager.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is a save, so it is left running and only a load is
		// cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			// cancel loading
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// cancel expander
			if ((expander != null) && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once,
			// whereas onHandleIntent would only reach it after the current job ends.
			if (ACTION_CANCEL.equals(action)) {
				// cancel
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty name is reported as ACTION_ERROR with ERROR_LOADING, not as
				// PLAYLIST_NOT_LOADED.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// Cancellation is checked before the result, so a playlist that finished loading
				// as a cancel arrived is dropped.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent messageIntent = new Intent();
						messageIntent.setAction(ACTION_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(messageIntent);
					}
				} else {
					// This is a null result without cancellation. It carries the status
					// loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
					final Intent messageIntent = new Intent();
					messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_STATUS, status.name());
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(messageIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied to a local variable, so a change to the static field does not affect this
				// expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
				// Each extra is a string-array resource id, and getStringArray is called on all
				// four.
				final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty output name turns saving off even when the flag is set. A null name
				// leaves the flag as passed, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = ("".equals(outputFilename)) ? false:
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building, so a cancel from the main thread
						// can reach the builder during addTracks and build.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(files);
							String[] titlesArray = resources.getStringArray(titles);
							String[] descriptionsArray = resources.getStringArray(descriptions);
							String[] typesArray = resources.getStringArray(types);
							final Playlist.PlaylistBuilder builder = expander;
							// Metadata that does not depend on the tracks is copied from the
							// source playlist; only the tracks come from resources.
							builder.date = sourcePlaylist.date;
							builder.baseUrl = sourcePlaylist.baseUrl;
							builder.description = sourcePlaylist.description;
							builder.totalTime = sourcePlaylist.totalTime;
							playlist = builder.addTracks(filesArray, 
												    titlesArray, descriptionsArray, typesArray).build();
						}
					}				
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist before the broadcast is sent and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent messageIntent = new Intent();
						messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(messageIntent);
					}
					if (saveAfter) {
						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, outputFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, outputFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore, handled in onStartCommand
			}
		}
	}
	
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		final long started = System.currentTimeMillis();
        		loader.load(this, filename);
        		// A cancelled load returns null without changing status; a failed one is an error.
        		if (loader.isCancelled() || loader.isFailed()) {
        			if (loader.isFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		} else {
    				// check cache age
    				final long ageMillis = started - loader.timestamp;
    				// Example: with a one-day maxAgeMillis, a timestamp two days before started
    				// gives an age of two days, so the result is STALE and null is returned. A
    				// timestamp later than started also counts as stale.
    				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
    		        	setStatus(PlaylistStatus.STALE);
    		        } else {
	            		// Only a fresh cache is turned into a playlist and passed to AudioService.
	            		playlist = loader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		}
        		}
        	} catch (FileNotFoundException e1) {
        		// FileNotFoundException is caught ahead of IOException, so a missing file reports
        		// NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist newPlaylist, String outputFilename) {
    	if ((newPlaylist == null) || (outputFilename == null) || "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(outputFilename, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist and does the writing. It replaces the loader field, so
			// a cancel arriving now targets the save.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			} else try {
				loader.save(this, outputFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent messageIntent = new Intent();
				messageIntent.setAction(ACTION_PLAYLIST_SAVED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_FILENAME, outputFilename);
				broadcaster.sendBroadcast(messageIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFilename, null);
			}			
    	}
    }
    
    private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is in place when this method returns
		// and readStatus in other components can see it.
		SharedPreferences prefs = getSharedPreferences(PROCESSING_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFERENCE_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PROCESSING_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status =  readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status =  readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy saving because an expand can end with a save.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status =  readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit load intent for this service with a max age of 0.
	 */
	static Intent createLoadIntent(Context context, final String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Constants
	 */
	private static final String PROCESSING_PREFERENCES_KEY = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Each ACTION_ string below starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras
	 */
	private static final String EXTRA_FILENAME = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * EXTRA_STATUS carries the status set just before the call. The filename and playlist id are
	 * added only when they are non-null, so receivers may find either one absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(messageIntent);
	}
}
