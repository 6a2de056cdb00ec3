/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each step records a status that setStatus also writes to
 * private shared preferences, so the static helpers can read it from any context without the
 * service instance. A loaded or expanded playlist becomes the static current playlist, which
 * EXPAND uses as its source and SAVE writes out. A CANCEL request is handled in onStartCommand,
 * which flags the service and marks the loader or expander cancelled so the running handler ends
 * with a cancelled status; onDestroy does the same unless a save is under way.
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

public class Audio551264_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with the static getter and
   * setter.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by a CANCEL request on the main thread and read by the worker thread, hence volatile.
   * It is only ever set to true, so later LOAD and EXPAND intents handled by the same instance
   * also end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy read these fields on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * In-memory copy of the last status. setStatus also persists it, and that stored copy is what
   * getStatus reads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio551264_PlaylistManager()
  {
    super("Audio551264_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Sends the ERROR broadcast with the current status name as its cause, so callers set the status
   * first. Filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent messageIntent = new Intent();
    messageIntent.setAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.ERROR");
    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(messageIntent);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the max
   * age is above zero.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.LOAD", null, context, Audio551264_PlaylistManager.class);
    intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", playlistFilename);
    intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the load was not cancelled, did not fail, and was fresh enough.
   * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
   * unchanged if the load was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      long started = System.currentTimeMillis();
      try
      {
        this.playlistLoader.load(this, filename);
        // A cancelled load returns null without changing status, so it stays as the caller set
        // it. A failed one is an error.
        if (!this.playlistLoader.isCancelled())
        {
          playlist = null;
          if (!this.playlistLoader.isFailed())
          {
            // Example: the load started at 10000 and the loader's timestamp is 4000, so the age is
            // 6000. With a max age of 5000 the result is STALE. A negative age, from a timestamp
            // later than the start, also counts as stale.
            long ageMillis = started - this.playlistLoader.timestamp;
            if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
            {
              setStatus(PlaylistStatus.STALE);
              playlist = null;
            }
            else
            {
              playlist = this.playlistLoader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService hears of the playlist before onHandleIntent stores it as current and
              // broadcasts PLAYLIST_LOADED.
              AudioService.onPlaylistLoaded(playlist);
            }
          }
          else
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must stay ahead of the IOException catch, since FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }

  /**
   * A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an error
   * broadcast, and so does an IOException. Only a successful save returns early, after a
   * PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist newPlaylist, String outputFilename)
  {
    if ((newPlaylist != null) && (outputFilename != null) && (!"".equals(outputFilename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, outputFilename);
        setStatus(PlaylistStatus.SAVED);
        Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", outputFilename);
        this.broadcaster.sendBroadcast(messageIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputFilename, null);
  }

  /**
   * commit writes synchronously, so the stored status is already current when the broadcast that
   * follows reaches a receiver that calls getStatus.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  public static String getActionPrefix()
  {
    return "com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
   * if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read the persisted status, so they reflect the last setStatus call of any
   * instance in the process.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this, and it is set before any intent reaches onHandleIntent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled; only a loader that is pending or running is. Setting
    // the state lets the load already running see that it has been cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread when the intent arrives, so CANCEL takes effect at
    // once instead of waiting behind the intent being handled. The intent is still passed on to
    // super, which queues it, and onHandleIntent then ignores it.
    if ((intent != null) && ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from any of three places counts: the service flag, the loader, or the
          // expander.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent messageIntent = new Intent();
              messageIntent.setAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_LOADED");
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", filename);
              messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(messageIntent);
              return;
            }
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers the cause: STALE, NOT_FOUND or ERROR_LOADING.
            messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS", this.status.name());
            messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(messageIntent);
            return;
          }
          // Replaces whatever status loadPlaylist set, so receivers see that the load was
          // cancelled rather than its partial outcome.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The source is whatever LOAD or an earlier EXPAND last stored. If there is none, the
        // branch ends with ERROR_EXPANDING and an error broadcast that has no playlist id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String sourcePlaylistId = sourcePlaylist.id;
          boolean saveAfter = false;
          // A missing extra yields 0 here, so callers supply all four array resource ids.
          int files = intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles = intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptions = intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int types = intent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String outputFilename = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the flag set and a filename that is not empty. A null
          // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(outputFilename)) && (intent.getBooleanExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfter = true;
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if ((sourcePlaylist != null) && (resources != null))
            {
              // The builder takes the source id and name, and the lines below copy its directory,
              // file type, source file and sort order, so the expanded playlist keeps the source's
              // identity.
              this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                // The arrays go to addTracks by position: files, titles, descriptions, types.
                String[] filesArray = resources.getStringArray(files);
                String[] titlesArray = resources.getStringArray(titles);
                String[] descriptionsArray = resources.getStringArray(descriptions);
                String[] typesArray = resources.getStringArray(types);
                Playlist.PlaylistBuilder builder = this.playlistExpander;
                builder.directory = sourcePlaylist.directory;
                builder.fileType = sourcePlaylist.fileType;
                builder.sourceFile = sourcePlaylist.sourceFile;
                builder.sortOrder = sourcePlaylist.sortOrder;
                expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
              }
            }
          }
          // Cancellation during the build is only noticed here, after build has returned.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent messageIntent = new Intent();
            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current before the optional save. Receivers get
            // PLAYLIST_EXPANDED before the status moves on to SAVING and then SAVED or
            // ERROR_SAVING.
            currentPlaylist = expandedPlaylist;
            messageIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(messageIntent);
            if (saveAfter)
              savePlaylist(expandedPlaylist, outputFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself. A null current playlist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel requests are handled in onStartCommand.
      "com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.CANCEL".equals(action);
    }
  }
}
