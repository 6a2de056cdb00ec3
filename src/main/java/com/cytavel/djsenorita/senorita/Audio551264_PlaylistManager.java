package com.cytavel.djsenorita.senorita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the worker thread. Status is saved to shared
 * preferences, so getStatus reads the last known state even after this service is gone.
 */
public class Audio551264_PlaylistManager extends IntentService
{
  /**
   * Static and shared by all instances; only a successful load or expand replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager mgr;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio551264_PlaylistManager()
  {
    super("Audio551264_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers use the status name to tell which failure happened.
    localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.mgr.sendBroadcast(localIntent);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.LOAD", null, paramContext, Audio551264_PlaylistManager.class);
    localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
    // extra falls back to one day instead.
    localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // A new loader per load, so cancel and onDestroy act on the load in progress.
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistLoader != null)
    {
      long l1 = System.currentTimeMillis();
      try
      {
        this.playlistLoader.load(this, paramString);
        // A cancelled load returns null without changing status, so it stays as the caller set
        // it. A failed one is an error.
        if (!this.playlistLoader.isCancelled())
        {
          boolean bool = this.playlistLoader.isFailed();
          localPlaylist = null;
          if (!bool)
          {
            // Age is now minus savedTime. With a max of 86,400,000 ms, a file saved 90,000,000 ms
            // ago is STALE. A negative age, meaning savedTime is ahead of the clock, is also
            // STALE.
            long l2 = l1 - this.playlistLoader.timestamp;
            if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
            {
              setStatus(PlaylistStatus.STALE);
              localPlaylist = null;
            }
            else
            {
              localPlaylist = this.playlistLoader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(localPlaylist);
            }
          }
          else
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        localPlaylist = null;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        localPlaylist = null;
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
    // an error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", paramString);
        this.mgr.sendBroadcast(localIntent);
        // Success returns here. An IOException falls through to the error tail below.
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // commit writes synchronously, so the new status is readable as soon as setStatus returns.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  public static String getActionPrefix()
  {
    return "com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.";
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.mgr = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is left alone, so destroy never flags a save in progress
    // as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is caught here on the main thread because onHandleIntent would only see it after the
    // running job ends. The flag then stays set for this instance. The intent is still queued by
    // super, and onHandleIntent does nothing with it.
    if ((paramIntent != null) && ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str6 = paramIntent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to 86,400,000 ms, which is one day.
        long l = paramIntent.getLongExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str6 != null) && (!"".equals(str6)))
        {
          Playlist localPlaylist = loadPlaylist(str6, l);
          // A cancel from the flag, the loader or the expander all give CANCELLED_LOADING, even if
          // a playlist was loaded.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", str6);
              localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.mgr.sendBroadcast(localIntent);
              return;
            }
            Intent localIntent = new Intent();
            localIntent.setAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers the cause: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", str6);
            this.mgr.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str6, null);
          return;
        }
        // Reached when the filename is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str6, null);
        return;
      }
      if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          boolean bool = false;
          // All four array resource IDs are required; the default 0 is not a valid resource for
          // getStringArray.
          int i = paramIntent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str5 = paramIntent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str5)) && (paramIntent.getBooleanExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool = true;
          Playlist localObject = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else
          {
            Resources localResources = getResources();
            if ((localPlaylist1 != null) && (localResources != null))
            {
              this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
              if (this.playlistExpander != null)
              {
                // The arrays go to addEntries by position: files, titles, descriptions, types.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localBuilder = this.playlistExpander;
                // The expanded playlist keeps the directory, file type, source file and sort order
                // of the current one.
                localBuilder.directory = localPlaylist1.directory;
                localBuilder.fileType = localPlaylist1.fileType;
                localBuilder.sourceFile = localPlaylist1.sourceFile;
                localBuilder.sortOrder = localPlaylist1.sortOrder;
                localObject = localBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          // A cancel seen after building wins over a built playlist, which is then dropped.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localObject != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localObject);
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localObject;
            localIntent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.PLAYLIST_ID", localObject.id);
            this.mgr.sendBroadcast(localIntent);
            // The save runs after the EXPANDED broadcast, so status then moves on to SAVED or
            // ERROR_SAVING.
            if (bool)
              savePlaylist(localObject, str5);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds when this intent is handled.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel requests are handled in onStartCommand.
      "com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
}
