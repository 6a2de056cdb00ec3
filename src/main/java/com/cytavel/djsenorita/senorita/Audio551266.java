/*
 * Shows a playlist of audio tracks with playback controls and drives two bound services: one that
 * plays audio and one that caches downloaded files. onStart binds both services and registers
 * local broadcast receivers for playback state, ringtone results and playlist-manager results.
 * onStop saves the playlist, unbinds and unregisters, so each visible period runs one
 * bind/register cycle. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service; the manager's broadcasts install
 * the result and hand it to the audio service. Button, menu and context-menu actions become
 * intents to the audio, cache, ringtone or playlist-manager service, and track-info dialogs fetch
 * metadata in background tasks.
 */
package com.cytavel.djsenorita.senorita;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for the playlist adapter, so one activity instance owns all user input for the list.
 */
public class Audio551266 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  /**
   * Stays -1 until onCreate resolves the theme accent. Its colour name is used as the share text
   * when no track text can be built.
   */
  int themeAccentColor = -1;
  /**
   * Holds the ringtone/notification/alarm request (1, 2 or 3) while a permission dialog or the
   * system settings screen is pending. -1 means no request is waiting.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the playlist position that the pending permission request applies to, so
   * onRequestPermissionsResult and onActivityResult can finish it later. It is reset to -1
   * together with pendingRequestCode.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from preferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private static boolean initialFlag = true;
  /**
   * Takes the return value of bindService in onStart, so a failed bind leaves it false and onStop
   * does not try to unbind. The connection callbacks also set and clear it.
   */
  private boolean cacheBound;
  private Toast toast = null;
  /**
   * Tints play, pause, prev, next and the time and title texts, and marks shuffle/repeat as
   * active. applyThemeColors replaces the initial value.
   */
  private int primaryColor = -536870913;
  /**
   * Tints the shuffle and repeat icons when those modes are off. applyThemeColors derives it from
   * the toolbar colour and primaryColor.
   */
  private int secondaryColor = -536870913;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so that onStart does not bind a second time while the
   * first connection is still on its way. onStop clears it together with serviceBound.
   */
  private boolean bindRequested = false;
  /**
   * True when the track list must be loaded or expanded through the playlist manager instead of
   * being built directly from resources. It is saved and restored with the instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the service and the playlist are available.
   * onServiceConnected and refreshPlaylistView clear it after use.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity is retained for a configuration change and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * Together with the next three flags, decides which context-menu entries onCreateContextMenu
   * adds and which of them onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed from
   * the menu.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Toggled on each blink tick; its value decides whether the next tick shows or hides the
   * current-time text.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * background callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever
   * of onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
   * it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  private int toolbarBgColor;
  private static AndromoActivity.ActivityHelper parentChecker =
          new AndromoActivity.ActivityHelper();
  /**
   * The adapter of this list is the PlaylistAdapter that is created or updated by
   * refreshPlaylistView.
   */
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The cache reconciliation task that was started when the cache service connected. onStop
   * cancels it.
   */
  private CacheUpdateTask cacheTask;
  private AudioService audioService;
  private AudioCacheService cacheService;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio551266_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * After connecting, this callback stores the service, refreshes the controls and restarts the
   * blink if this playlist is paused. It then reconciles the two playlists and carries out any
   * pending auto-play request.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          // The service is taken from the binder's reference, and audioService may still be null
          // afterwards, so every later use in this callback checks for it.
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;
          updateControls();
          if (audioService != null) {
            // A paused track on this playlist makes the current-time text blink right away,
            // instead of waiting for the next STATE_CHANGED broadcast.
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
          if (playlist != null) {
            if (audioService != null) {
              Playlist serviceList = audioService.getPlaylist();
              if (serviceList != null && serviceList.size() != 0) {
                // When the service already holds an equivalent, non-empty playlist, the activity
                // adopts the service's instance, so that both sides share one object's index and
                // state. The adapter is then pointed at that instance.
                if (playlist.isSameAs(serviceList)) {
                  playlist = serviceList;
                  audioService.trackIndex = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                  if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                  }
                }
              } else {
                // If the service has no playlist or an empty one, this activity's playlist is
                // installed, its track index set to 0 and its auto-start turned off.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
              }
              // A specific requested track takes precedence over the generic play-first request.
              // Both are cleared, so a later reconnect after onStop/onStart does not start
              // playback again.
              if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
              } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
              }
            }
          }
          // The icons are redrawn from the stored preferences, because the connection may arrive
          // after the menu and the buttons were first drawn.
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared. The audioService reference is kept until onDestroy.
          serviceBound = false;
        }
      };
  /**
   * Once connected, this callback selects the cache's working file, merges this screen's own cache
   * file into it, and starts a CacheUpdateTask to reconcile cache entries with the playlist.
   * setCurrentFile runs before mergeCacheFile.
   */
  private ServiceConnection cacheConnection =
          new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
              cacheService =
                  (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
              cacheBound = true;
              cacheService.setCurrentFile("audio_cache.dat");
              cacheService.mergeCacheFile("Audio551266_cache.dat");
              // Each connection starts a fresh task and overwrites the field, so onStop can cancel
              // only the most recent task.
              cacheTask = new CacheUpdateTask();
              cacheTask.activity = Audio551266.this;
              cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
              cacheBound = false;
              // The cache holder is dropped once the cache service goes away.
              cacheHolder = null;
            }
          };
  /**
   * The item whose track info is being fetched. It is parcelled into the saved state under
   * "GettingTrackInfo", so that a recreated activity restores it and dialog 3 starts the fetch
   * again.
   */
  AudioItem pendingItem;
  /**
   * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared when a result arrives.
   */
  LoadTask currentMetadataTask;
  /**
   * A location whose status-page lookup failed as unreachable or as no status page.
   * onPrepareDialog skips a repeat lookup for it. It is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True while the track-info dialog is open. It is saved across recreation and changes the
   * playlist load age in onCreate.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  private String statusText;
  /**
   * This and the following trackInfo fields hold the text of dialog 2. onPrepareDialog hides the
   * section for any field that is null or empty.
   */
  String trackInfoDescription;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoYear;
  /**
   * Scroll offset of the track-info scroll view. It is captured in onSaveInstanceState and
   * reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Each tick flips the current-time text between visible and invisible. The timer is started when
   * playback pauses. startBlink stops it and leaves the text visible.
   */
  private BlinkController blinkTimer =
      new BlinkController(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                if (blinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
                } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
              }
            }
          });
  /**
   * Records a request to show the refresh spinner that arrived before the menu item existed.
   * onCreateOptionsMenu carries the request out, and it is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * The refresh menu item, or null when the menu has not been created yet or the refresh item was
   * removed.
   */
  private MenuItem refreshItem;
  /**
   * Decides whether the refresh action stays in the options menu. onCreate sets it for expandable
   * playlists.
   */
  private boolean needsRefresh;
  /**
   * The activity's current list. Depending on the path, it is built in onCreate, replaced by the
   * playlist manager's result, or swapped for the service's own instance.
   */
  private Playlist playlist;
  private CacheServiceHolder cacheHolder;
  /**
   * Polls the service position and shows it. It reschedules itself every 1000 ms only while the
   * service reports playing, so the loop ends by itself on pause or stop.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int progress = audioService.getPosition();
              if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
              } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
              }
            }
          }
        }
      };
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    boolean restoringTrackInfo = false;
    setToolbarTitle(R.string.Audio551266_activity_title);
    // controlsStub is null when the layout has no stub with this id. In that case the controls are
    // looked up directly below.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id given in their layout.
      controlsStub.setInflatedId(View.NO_ID);
      View musicControls = controlsStub.inflate();
      if (musicControls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached in fields because updatePlayButtons toggles their
    // visibility often. Prev, next, shuffle and repeat need only their listeners.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    // The accent is resolved only once. A later theme swatch does not change it.
    if (themeAccentColor == -1) {
      themeAccentColor = ThemeColors.getAccentColor(this);
    }
    // These keys mirror onSaveInstanceState. A restored pendingItem means that a track-info fetch
    // was in progress and must not be held back by the one-day load age below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The last status text, which may be a track title or an error message, is shown again at
      // once, before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // These flags are restored here and may be recomputed below, depending on whether the
      // playlist manager is still busy.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was requested. A recreated screen does not play it again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is idle, the playlist is set up now. When it is busy loading or expanding,
    // its later broadcast installs the playlist, and only the flags are prepared here.
    if (!Audio551266_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Audio551266_track_types, R.array.Audio551266_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // An expandable list is loaded from the saved file with a maximum age of one day
        // (86,400,000 ms). The age drops to 0 while a track-info dialog is showing or being
        // restored.
        loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A non-expandable list is built synchronously from the four resource arrays with the
        // stored shuffle and repeat modes. It uses the same key as expandPlaylist, and the class
        // name serves as its id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio551266/playlist_993708_245788_551266";
        builder = builder.withResources(
            this,
                R.array.Audio551266_track_files,
                R.array.Audio551266_track_titles,
                R.array.Audio551266_track_descriptions,
                R.array.Audio551266_track_types);
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.mode = getPlaylistMode();
        builder.repeat = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // On first creation the flags are worked out here. After recreation the restored values are
      // kept.
      if (savedInstanceState == null) {
        needsRefresh =
            Playlist.isExpandable(
                this, R.array.Audio551266_track_types, R.array.Audio551266_track_files);
        playlistExpandable = needsRefresh;
      }
      // While the manager is expanding, the refresh spinner is shown. If the menu is not ready
      // yet, startRefreshSpin defers this through refreshSpinning.
      if (Audio551266_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdsHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Passing -1 derives the control colours from the toolbar theme. Later, onToolbarSwatchReady
    // may supply a colour.
    applyThemeColors(-1);
  }

  /**
   * With color -1, primaryColor becomes the contrast colour of the toolbar theme colour; any other
   * value is used as it is. secondaryColor is the toolbar colour tinted with primaryColor, or
   * simply primaryColor when the theme attribute resolves to 0. The result is applied to every
   * control that is present.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeToolbar = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      // When the toolbar theme attribute resolves to 0, primaryColor keeps its previous value.
      if (themeToolbar != 0) {
        primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveColor(this, themeToolbar));
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor =
        ThemeUtils.tint(ThemeUtils.resolveColor(this, toolbarTheme), primaryColor);
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackText = (TextView) findViewById(R.id.track_title);
    if (trackText != null) {
      trackText.setTextColor(primaryColor);
    }
    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(primaryColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
    if (backgroundColor != -1) {
      toolbarBgColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarBgColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * Always returns "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        // The START action with a player-type extra of 0 is the bind intent. BIND_AUTO_CREATE
        // creates the service if it is not running.
        Intent intent =
            new Intent(
                "com.cytavel.djsenorita.senorita.audio.action.START",
                null,
                this,
                AudioService.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Receives playback state, now-playing text, position, track-change and error broadcasts from
    // the audio service through the local broadcast manager.
    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED");
      filter.addAction("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED");
      filter.addAction("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED");
      filter.addAction("com.cytavel.djsenorita.senorita.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    // Receives the ringtone service's success and error broadcasts.
    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Receives the loaded, not-loaded, saved, expanded and error results of this screen's playlist
    // manager.
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Called before the service connects, so at first this shows the stopped state.
    // onServiceConnected calls it again.
    updateControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdsHelper.refresh();
      PlaylistStatus status = Audio551266_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    // The list position and playback state are written on every pause, so refreshPlaylistView can
    // scroll back after recreation.
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdsHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio551266_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // unbindService is called once a bind has been asked for. The bind flags are reset so the next
    // onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping the cached title view and seek bar makes the next updateControls look them up again
    // and take the title from the service afresh.
    titleView = null;
    seekBar = null;
    stopRefreshSpin();
  }

  @Override
  protected void onDestroy() {
    // The running metadata fetch is cancelled, and pendingItem and the service reference are
    // dropped before the activity goes away.
    if (currentMetadataTask != null) {
      currentMetadataTask.cancel(true);
      currentMetadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the activity is being recreated for a configuration change. onPause clears the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Hands the manager a playlist shell with only key, modes and id through the static
   * setCurrentPlaylist. The intent carries the resource array ids and the file name, and asks the
   * manager to save the result after expanding. The manager answers with PLAYLIST_EXPANDED or
   * ERROR, and both stop the spinner that starts here.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent(
            "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.action.EXPAND",
            null,
                getApplicationContext(),
                Audio551266_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio551266/playlist_993708_245788_551266";
    builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
    builder.mode = getPlaylistMode();
    builder.repeat = getRepeatMode();
    builder.id = getClass().getName();
    Audio551266_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio551266_track_files);
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio551266_track_titles);
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio551266_track_descriptions);
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio551266_track_types);
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME",
        "Audio551266_playlist.json");
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpin();
  }

  /**
   * Creates the adapter the first time and later only swaps its playlist. It restores the scroll
   * position saved by savePlaybackState and then settles any pending auto-play request.
   */
  private void refreshPlaylistView() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        playlistView.setAdapter(
            new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio551266));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // "listIndex" is the first fully visible row recorded by savePlaybackState, with 0 when
      // nothing was recorded.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int firstVisibleItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(firstVisibleItem);
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          // The requested track plays when the service is stopped, or when it is paused on a
          // different playlist. While the service is playing, nothing changes. Example:
          // autoPlayTrack 3 with the service paused on this playlist skips playTrack, and the
          // request is dropped anyway.
          if (autoPlayTrack >= 0) {
            boolean serviceIsPlayingThisPlaylist =
                playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
              playTrack(autoPlayTrack);
            } else if (audioService.isPaused()) {
              if (!serviceIsPlayingThisPlaylist) {
                playTrack(autoPlayTrack);
              }
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            boolean serviceIsPlayingThisPlaylist =
                playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
              playTrack(0);
            } else if (audioService.isPaused()) {
              if (!serviceIsPlayingThisPlaylist) {
                playTrack(0);
              }
            }
            autoPlayPending = false;
          }
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Moves the local index, then hands the playlist to the service and sends its play action with
   * TRACK_INDEX. Nothing is sent when the adapter has no item at that position or no service is
   * connected yet, but the local index has moved either way.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoStart(false);
        Intent intent =
            new Intent(
                audioService.getPlayAction(),
                null,
                Audio551266.this,
                audioService.getClass());
        intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes the next updateControls take the new track title from the
        // service.
        titleView = null;
        // If the service is not bound yet, the play intent is also used to bind, so
        // onServiceConnected refreshes the controls later. Otherwise they are refreshed at once.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name. This is separate from
   * getPreferences, which keeps listIndex for this activity.
   */
  private SharedPreferences getActivityPrefs() {
    return getSharedPreferences("com.cytavel.djsenorita.senorita.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon and persists the mode
   * name. The menu passes null, which shows no toast. The repeat button passes a message, which is
   * shown.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeat = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences sharedPreferences = getActivityPrefs();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null) {
      if (message.length() > 0) {
        showToast(message);
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, updates the icon and
   * persists the mode name. With SHUFFLE the local list is shuffled first.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
    if (playlist != null) {
      playlist.mode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.mode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        // A service playlist that matches the local one is not shuffled a second time. One that
        // differs, or any service list when there is no local playlist, is shuffled on its own.
        boolean needsRefresh = playlist != null ? !servicePlaylist.matches(playlist) : true;
        if (needsRefresh) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences sharedPreferences = getActivityPrefs();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null) {
      if (message.length() > 0) {
        showToast(message);
      }
    }
  }

  /**
   * The stored name wins and defaults to OFF when nothing is stored, so the fallbacks below run
   * only when no preferences object is returned. valueOf throws IllegalArgumentException for an
   * unknown stored name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences sharedPreferences = getActivityPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (sharedPreferences != null) {
      repeatMode =
          Playlist.RepeatMode.valueOf(
              sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeat;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
   */
  private Playlist.PlaylistMode getPlaylistMode() {
    SharedPreferences sharedPreferences = getActivityPrefs();
    Playlist.PlaylistMode mode = null;
    if (sharedPreferences != null) {
      mode =
          Playlist.PlaylistMode.valueOf(
              sharedPreferences.getString(
                  "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.mode;
      } else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      } else {
        mode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Records the first fully visible row (0 when none), the playlist state name and its current
   * index. commit writes synchronously, so the values are on disk before the activity stops.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex;
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needsRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpin();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleList = menu.findItem(R.id.shuffle_mode);
    if (shuffleList != null) {
      SubMenu shuffle = shuffleList.getSubMenu();
      if (shuffle != null) {
        Playlist.PlaylistMode mode = getPlaylistMode();
        int itemId =
            mode == Playlist.PlaylistMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        MenuItem activeItem = shuffle.findItem(itemId);
        if (activeItem != null) {
          activeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatList = menu.findItem(R.id.repeat_mode);
    if (repeatList != null) {
      SubMenu repeat = repeatList.getSubMenu();
      if (repeat != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem activeItem = repeat.findItem(itemId);
        if (activeItem != null) {
          activeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemID = item.getItemId();
    switch (itemID) {
      case R.id.refresh:
        {
          // The scroll position and state are saved before expanding, so the rebuilt list can
          // return to the same row.
          savePlaybackState();
          expandPlaylist();
          buildEventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        {
          handled = true;
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.repeat_mode_off:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          }
        }
        break;
      case R.id.repeat_mode_single:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          }
        }
        break;
      case R.id.repeat_mode_all:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          }
        }
        break;
      case R.id.shuffle_mode_off:
        {
          setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        }
        break;
      case R.id.shuffle_mode_on:
        {
          setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        }
        break;
      case R.id.share:
        {
          // When the service has a current track, the text is built from its title plus the
          // location of a remote item. Otherwise it is built from the local current item. Example:
          // title "Song" for a remote item at location L gives the listening_to text for "Song", a
          // space, and L.
          String text = "";
          if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getTitle();
            if (title != null) {
              if (title.length() > 0) {
                if (!title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
                }
              }
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              if (currentItem.isRemote()) {
                if (text.length() > 0) {
                  text = text + " ";
                }
                text = text + currentItem.location;
              }
            }
          } else {
            if (playlist != null) {
              if (playlist.currentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
              }
            }
          }
          // When no text could be built, the share falls back to the listening_to text filled with
          // the accent colour's name.
          if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeColors.getColorName(this, themeAccentColor));
          }
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(sendIntent);
          handled = true;
        }
        break;
      case R.id.stop:
        {
          if (audioService != null) {
            Intent startIntent =
                new Intent(
                    audioService.getStopAction(),
                    null,
                        Audio551266.this,
                        audioService.getClass());
            startService(startIntent);
          }
          handled = true;
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * False when either the service or the local playlist is missing. Otherwise the playlist's
   * isSameAs decides whether the service holds this list.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isThisPlaylist = false;
    if (audioService != null) {
      if (playlist != null) {
        isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      }
    }
    return isThisPlaylist;
  }

  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          contextMenu.setHeaderTitle(item.title);
          contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
          if (isPhoneCapable()) {
            contextMenu.add(
                1,
                position,
                0,
                R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationEnabled) {
          contextMenu.add(
              2,
              position,
              0,
              R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          contextMenu.add(
              3,
              position,
              0,
              R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int itemGroup = item.getGroupId();
    switch (itemGroup) {
      case 6:
        // pendingItem tells dialog 3 which item to fetch. onPrepareDialog for id 3 starts the
        // fetch.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Setting a sound first needs write-settings access, obtained through the system screen with
      // result code 50, and then the storage permission. Only after both does setAsSound run.
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          // On a missing item or playlist, only a toast appears and no share intent is started.
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text =
                    getString(
                        R.string.listening_to, ThemeColors.getColorName(this, themeAccentColor));
              }
              sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      case 14:
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pausing only happens when the position is the track currently playing from this
        // playlist.
        if (audioService != null) {
          if (playlist != null) {
            if (isPlayingThisPlaylist()) {
              if (playlist.isPlayingIndex(position)) {
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent startIntent =
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                            Audio551266.this,
                            audioService.getClass());
                startService(startIntent);
              }
            }
          }
        }
        break;
      case 17:
        if (audioService != null) {
          if (playlist != null) {
            if (isPlayingThisPlaylist()) {
              if (playlist.isPlayingIndex(position)) {
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent startIntent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                            Audio551266.this,
                            audioService.getClass());
                startService(startIntent);
              }
            }
          }
        }
        break;
      case 18:
        if (audioService != null) {
          if (playlist != null) {
            // The saved progress is reset to 0. When the position is the playing track, the
            // service is also sought to 0. The list is redrawn only if something was reset.
            boolean notifyDataSet = false;
            if (isPlayingThisPlaylist() && playlist.isPlayingIndex(position)) {
              audioService.trackIndex = 0;
              audioService.setAutoStart(false);
              audioService.seek(0);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getLocation(position), 0);
              }
              notifyDataSet = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getLocation(position), 0);
                notifyDataSet = true;
              }
            }
            if (notifyDataSet) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioItem.isDownloadable()) {
              if (!audioItem.type.isLiveStream()) {
                // IdGenerator gives each PendingIntent its own request code. An equal intent with
                // the same request code and flags 0 would otherwise return an existing
                // PendingIntent with its old extras.
                int requestCode = IdGenerator.next();
                Playlist currentList = playlist;
                String autoPlayTitle = audioItem.title;
                Intent playIntent =
                    new Intent(
                        "com.cytavel.djsenorita.senorita.audio.action.PLAY",
                        null,
                                Audio551266.this,
                                        AudioService.class);
                playIntent.putExtra(
                    "com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                if (currentList != null) {
                  String id = currentList.id;
                  playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_ID", id);
                }
                String prefix =
                    Audio551266_PlaylistManager.getActionPrefix();
                playIntent.putExtra(
                    "com.cytavel.djsenorita.senorita.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                if (autoPlayTitle != null) {
                  if (!autoPlayTitle.isEmpty()) {
                    playIntent.putExtra(
                        "com.cytavel.djsenorita.senorita.extra.TITLE", autoPlayTitle);
                  }
                }
                // The nested load intent lets the service reload this playlist from its JSON file
                // before auto-playing the downloaded track.
                Intent loadIntent =
                    Audio551266_PlaylistManager.createLoadIntent(
                                Audio551266.this,
                        "Audio551266_playlist.json");
                playIntent.putExtra(
                    "com.cytavel.djsenorita.senorita.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(
                        Audio551266.this,
                            IdGenerator.next(),
                                    loadIntent,
                                            0));
                PendingIntent pendingPlayIntent =
                    PendingIntent.getService(
                            Audio551266.this,
                                    requestCode,
                            playIntent,
                                    0);
                if (pendingPlayIntent != null) {
                  // A bound cache service takes the download directly. Otherwise the cache service
                  // is started with a DOWNLOAD intent that carries the same auto-play
                  // PendingIntent.
                  if (cacheService != null) {
                    cacheService.enqueueDownload(audioItem.location, false, true, pendingPlayIntent);
                  } else {
                    Intent intent =
                        new Intent(
                            "com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                        "com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                    intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", true);
                    intent.putExtra(
                        "com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(intent);
                  }
                  buildEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(
                          this,
                          R.string.error_unable_to_start_audio_service,
                          Toast.LENGTH_LONG)
                      .show();
                }
              }
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioItem.isDownloadable()) {
              if (!audioItem.type.isLiveStream()) {
                // Downloads without auto-play, and only for downloadable items that are not live
                // streams.
                if (cacheService != null) {
                  cacheService.download(audioItem.location);
                } else {
                  Intent intent =
                          new Intent(
                                  "com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                              AudioCacheService.class);
                  intent.putExtra(
                      "com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                  intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Removes the item's cached file, directly when the cache service is bound and through
            // a DELETE intent otherwise.
            if (cacheService != null) {
              cacheService.deleteFromCache(audioItem.location);
            } else {
              Intent intent =
                  new Intent(
                          "com.cytavel.djsenorita.senorita.AudioCache.action.DELETE",
                          null,
                          getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null) {
          // Cancelling needs a bound cache service. There is no intent fallback here.
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.location);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Stores the pending request first, because the permission answer arrives asynchronously.
   * requestCode (1, 2 or 3) also serves as the permission request code, which
   * onRequestPermissionsResult maps back to a ringtone type.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission. If we should show an explanation, do so.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode still holds the code stored on entry to this method.
                    ActivityCompat.requestPermissions(
                        Audio551266.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining, or any button other than OK, drops the pending request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // Request the permission directly; onRequestPermissionsResult carries out the
        // pending request.
        ActivityCompat.requestPermissions(
            this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which value. Dismissing the
   * dialog in any other way calls cancelListener.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    builder.create().show();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
      case 2:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
      case 3:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        }

      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
        }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks before opening the system write-settings screen for this package. The screen is started
   * with request code 50, and onActivityResult picks the request up again.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data URI names this app's package, so the system screen opens on its own
                  // entry.
                  intent.setData(Uri.parse("package:com.cytavel.djsenorita.senorita"));
                  startActivityForResult(intent, 50);
                  break;
                }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Before API 23 (M) there is no write-settings runtime check, so the answer is always true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Runs from the fetch callback and posts the UI work to the main thread. The title gets the song
   * title after two line separators. Example: "Radio" with song "Tune" gives "Radio", a blank
   * line, then "Tune". Artist, album and year are blanked.
   */
  private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
    currentMetadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              String title;
              // Null metadata and the shared empty metadata object (compared by reference) both
              // show only the item title, with no stream section.
              if (metadata == null || metadata == TrackMetadata.empty()) {
                title = item.title;
                trackInfoShoutcast = "";
              } else {
                title = item.title;
                String newline = System.getProperty("line.separator");
                if (metadata.getSongTitle().length() > 0) {
                  title = title + newline + newline + metadata.getSongTitle();
                }
                String status =
                    getString(
                        metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                String current =
                    getString(
                        R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.totalListeners);
                String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                // The stream section has five lines: online status, current/total listeners, peak,
                // maximum and bitrate.
                trackInfoShoutcast =
                    status
                        + newline
                        + current
                        + newline
                        + peak
                        + newline
                        + max
                        + newline
                        + bitrate;
              }
              trackInfoTitle = title;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              isNewTrackInfo(item.location);
            }
          });
    }
  }

  /**
   * True only for a non-null URL that differs from the last failed lookup. A null URL gives false.
   */
  private boolean isNewTrackInfo(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder alert;
        alert =
            new AlertDialog.Builder(
                this);
        alert
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });
        dialog = alert.create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (currentMetadataTask != null) {
                  currentMetadataTask.cancel(true);
                  currentMetadataTask = null;
                  pendingItem = null;
                  removeDialog(3);
                }
              }
            });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    switch (id) {
      case 2:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              if (trackInfoTitle != null) {
                if (trackInfoTitle.length() > 0) {
                  textView.setText(trackInfoTitle);
                } else {
                  textView.setText(getString(R.string.track_has_no_title));
                }
              } else {
                textView.setText(getString(R.string.track_has_no_title));
              }
            }
            // Each section follows the same rule: non-empty text shows its heading, divider and
            // text, while null or empty text hides all three.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null) {
              if (trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
                }
              } else {
                if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                  artistText.setVisibility(View.GONE);
                }
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null) {
              if (trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
                }
              } else {
                if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                  albumText.setVisibility(View.GONE);
                }
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null) {
              if (trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
                }
              } else {
                if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                  yearText.setVisibility(View.GONE);
                }
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null) {
              if (trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
                }
              } else {
                if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
                }
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null) {
              if (trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                    // Posting the scroll delays it until the dialog has been laid out. Scrolling
                    // earlier would be limited by the content height not yet being measured.
                    scrollView.post(
                        new Runnable() {
                          @Override
                          public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                          }
                        });
                  }
                }
              } else {
                if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
                }
              }
            } else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case 3:
        {
          final AudioItem item = pendingItem;
          if (item != null) {
            // Live streams use a status-page lookup, or empty metadata when their location failed
            // before. Other items read tags from a bundled asset or from the stream location.
            if (item.type.isLiveStream()) {
              // A URL equal to lastBadHtml skips the HTTP lookup and shows the dialog with empty
              // stream metadata.
              if (isNewTrackInfo(item.location)) {
                pendingItem = item;
                MetadataFetchTask.ResolveListener callback =
                    new MetadataFetchTask.ResolveListener() {
                      @Override
                      public void onResolved(TrackMetadata metadata) {
                        onTrackInfoLoaded(item, metadata);
                      }

                      @Override
                      public void onStatus(String location, int status) {
                        // The location is kept in lastBadHtml only for an unreachable server or a
                        // page that is no status page. Other failures leave it unchanged.
                        if (status == MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE || status == MetadataFetchTask.STATUS_UNREACHABLE) lastBadHtml = location;
                      }
                    };
                MetadataFetchTask fetcher = new MetadataFetchTask(callback);
                currentMetadataTask = fetcher;
                fetcher.execute(new String[] {item.location});
                break;
              }
              onTrackInfoLoaded(item, TrackMetadata.empty());
              break;
            }
            pendingItem = item;
            TrackInfoCallback callback =
                new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                    // Dialog 3 is removed first. Dialog 2 is shown only after every field is
                    // filled and showingTrackInfo is set.
                    removeDialog(3);
                    currentMetadataTask = null;
                    pendingItem = null;

                    trackInfoTitle = item.title;
                    if (info != null) {
                      trackInfoArtist = info.artist;
                      trackInfoAlbum = info.album;
                      trackInfoYear = info.year;
                    } else {
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                  }
                };
            // A bundled asset is opened as a file descriptor under the playlist folder. Without a
            // playlist, the folder falls back to the class's simple name.
            if (item.isAsset()) {
              AssetInfoLoader fetcher = new AssetInfoLoader(callback);
              currentMetadataTask = fetcher;
              try {
                String filename = item.location;
                String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                // folder leaves just "a.mp3". A dialog restored before the playlist loads uses this
                // screen's folder.
                String path =
                    folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                // openFd throws IOException when the asset is missing or stored compressed. The
                // catch below still shows the dialog, with the title and description only.
                fetcher.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                currentMetadataTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(
                          new Runnable() {
                            @Override
                            public void run() {
                              removeDialog(3);
                              trackInfoTitle = item.title;
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                            }
                          });
                }
              }
              break;
            }
            StreamInfoLoader fetcher = new StreamInfoLoader(callback);
            currentMetadataTask = fetcher;
            fetcher.execute(new String[] {item.location});
            break;
          }
          // A null pendingItem, for example when the dialog is reshown after a fetch has finished,
          // ends with a toast instead of an info dialog.
          if (handler != null) {
            handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        // Dialog 3 is removed first.
                        Toast.makeText(Audio551266.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                      }
                    });
          }
          break;
        }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1) {
          if (pendingTrackIndex != -1) {
            requestStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager counts as capable. Otherwise any phone type other than
   * PHONE_TYPE_NONE does.
   */
  private boolean isPhoneCapable() {
    boolean isPhoneCapable = false;
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      isPhoneCapable = true;
    } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      isPhoneCapable = true;
    }
    return isPhoneCapable;
  }

  /**
   * Requires mounted external storage, a valid index and a non-live item, and a ringtone also
   * needs phone capability. The item, the playlist folder and the type then go to
   * SetRingtoneService, whose result arrives as a broadcast for SetRingtoneReceiver.
   */
  private void setAsSound(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
          } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra(
                "com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra(
                "com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(
                  R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names. Any other type throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Combines title and the non-empty album, artist and year. Example: title "T", album "A", no
   * artist, year "Y" gives "T (A, Y)". A remote item adds a space and its location. An item
   * without a title uses just its location. The result is always wrapped in the listening_to
   * string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null ? album.length() > 0 : false;
        boolean hasArtist = artist != null ? artist.length() > 0 : false;
        boolean hasYear = year != null ? year.length() > 0 : false;
        if (hasAlbum || hasArtist || hasYear) {
          description = title + " (";
          if (hasAlbum) {
            description = description + album;
            if (hasArtist) {
              description = description + ", " + artist;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasArtist) {
            description = description + artist;
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasYear) {
            description = description + year;
          }
          description = description + ")";
        } else {
          description = title;
        }
        if (audioItem.isRemote()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + audioItem.location;
        }
      } else {
        String url = audioItem.location;
        if (url != null) {
          if (url.length() > 0) {
            description = audioItem.location;
          }
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent intent =
              new Intent(
                  audioService.getPlayAction(),
                  null,
                      Audio551266.this,
                      audioService.getClass());
          intent.putExtra(
              "com.cytavel.djsenorita.senorita.extra.TRACK_INDEX",
              playlist != null ? playlist.currentIndex() : 0);
          intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
          startService(intent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent startIntent =
              new Intent(
                  audioService.getPauseAction(),
                  null,
                      Audio551266.this,
                      audioService.getClass());
          startService(startIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent startIntent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                      Audio551266.this,
                      audioService.getClass());
          startService(startIntent);
        }
      } else if (id == R.id.prev) {
        boolean isThisPlaylist = isPlayingThisPlaylist();
        // isPlayingThisPlaylist is true only when audioService is non-null, so the service is safe
        // to use here.
        if (isThisPlaylist) {
          Intent startIntent =
              new Intent(
                  audioService.getPreviousAction(),
                  null,
                      Audio551266.this,
                      audioService.getClass());
          startService(startIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        boolean isThisPlaylist = isPlayingThisPlaylist();
        if (isThisPlaylist) {
          Intent startIntent =
              new Intent(
                  audioService.getNextAction(),
                  null,
                      Audio551266.this,
                      audioService.getClass());
          startService(startIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(
              Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(
              Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
        // with a toast naming the new mode.
        switch (mode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * A single Toast is reused and its text replaced, so rapid taps update one message instead of
   * queueing several.
   */
  private void showToast(String message) {
    if (message != null) {
      if (message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * With the menu item present, its action view is expanded at once. Otherwise refreshSpinning is
   * set, and onCreateOptionsMenu expands it later.
   */
  private void startRefreshSpin() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshSpin() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * Three cases: no service, the service on another playlist, or the service on this playlist. The
   * first two reset the controls to "no track". The third enables the seek bar, shows title,
   * position and duration, starts the progress loop while playing and attaches the seek listener.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean isThisPlaylist = isPlayingThisPlaylist();
      if (audioService != null) {
        if (isThisPlaylist) {
          seekBar.setEnabled(true);
          boolean started = audioService.hasCurrentTrack();
          if (started) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the shown text only when no title view is cached yet,
            // when there is no status text, or when the status is the "no track" text. An error
            // message already on screen is kept.
            if (titleView == null || statusText == null) {
              setTrackTitle(audioService.getTitle());
            } else if (statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(audioService.getTitle());
            }
            int progress = audioService.getPosition();
            // A position or duration of -1 is shown as "0:00".
            if (progress != -1) {
              seekBar.setProgress(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            } else {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
              setTotalTimeText(TimeFormatter.format(duration));
            } else {
              setTotalTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            if (playing) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          } else {
            seekBar.setProgress(0);
          }
          seekBar.setOnSeekBarChangeListener(
              new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek the service, and only while it still holds this
                  // playlist. Programmatic setProgress calls pass false here.
                  if (fromUser) {
                    if (audioService != null) {
                      if (isPlayingThisPlaylist()) {
                        audioService.seek(progress);
                      }
                      setCurrentTimeText(TimeFormatter.format(progress));
                    }
                  }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
              });
          boolean isPlaying = audioService.isPlaying();
          updatePlayButtons(isPlaying);
        } else {
          seekBar.setEnabled(false);
          seekBar.setProgress(0);
          updatePlayButtons(false);
          setCurrentTimeText("0:00");
          setTotalTimeText("0:00");
          String notracktxt = getString(R.string.no_track);
          setTrackTitle(notracktxt);
          startBlink();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        String notracktxt = getString(R.string.no_track);
        setTrackTitle(notracktxt);
        startBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
   * expandPlaylist.
   */
  private void loadPlaylistFile(long maxAgeInMillisecs) {
    Intent intent =
        new Intent(
            "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.action.LOAD",
            null,
                this,
                Audio551266_PlaylistManager.class);
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME",
        "Audio551266_playlist.json");
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMillisecs);
    startService(intent);
  }

  /**
   * The list goes to the manager through its static current playlist before the SAVE intent
   * starts, so the manager finds it when the intent is handled.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.action.SAVE",
            null,
                this,
                Audio551266_PlaylistManager.class);
    intent.putExtra(
        "com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME",
        "Audio551266_playlist.json");
    Audio551266_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Pause is shown only while playing and while the service holds this playlist. In every other
   * case play is shown instead.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean show = isPlaying;
    if (show) {
      boolean isThisPlaylist = isPlayingThisPlaylist();
      show = isThisPlaylist;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with primaryColor. Every other mode resets the
   * shuffle drawable and tints it with secondaryColor.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode mode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF uses secondaryColor. ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS keeps
   * the plain repeat drawable; both end up tinted with primaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (mode) {
        case OFF:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int accentColor =
              ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(accentColor);
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIcon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The view is looked up on first use and then kept in a field.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view is missing, so it is still saved and compared by
   * updateControls and the receivers.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Stops the timer and makes the current-time text visible, so it does not stay hidden after the
   * last tick.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * False without a bound cache service or with a null or empty name. Otherwise true when a file
   * exists at the cache service's path for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(cacheService.getPath(fileName)).exists();
  }

  // Carries the service's current track and state over to a newly loaded playlist.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // When the service's list is not equal to the old playlist and is not the same as the new one,
    // the method returns early and the service keeps its list. Otherwise the current index and
    // state are copied over and the new list goes to the service.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.reset();
        if (!serviceList.isEqualTo(playlist)) {
          if (!serviceList.isSameAs(newPlaylist)) {
            return;
          }
          int currentTrack = serviceList.currentIndex();
          // The service's index is reused unless it is -1 or points at an item other than the
          // service's current item. In that case the current item is searched in the new list by
          // item and then by location. Example: item X at index 2 of the old list found at index 5
          // becomes index 5.
          if (currentTrack == -1
              || !AudioItem.sameItem(
                  serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem selectedItem = audioService.getCurrentItem();
            if (selectedItem != null) {
              currentTrack = newPlaylist.indexOf(selectedItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfLocation(selectedItem.location);
              }
            } else {
              currentTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setIndex(currentTrack);
          }
        }
        newPlaylist.state = audioService.getState();
      }
      // A service without a playlist also receives the new list here.
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED uses valueOf
     * on the state extra, which throws when the extra is missing or unknown.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.STATE");
          intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
          switch (newState) {
            // On stop the controls are reset. The title is blanked unless it already shows the "no
            // track" text.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayButtons(false);
              startBlink();
              if (statusText != null) {
                String noTrack = getString(R.string.no_track);
                if (!statusText.equals(noTrack)) {
                  setTrackTitle("");
                }
              }
              break;
            case Preparing:
              if (audioService != null) {
                String title = audioService.getTitle();
                setTrackTitle(title);
              }
              // While preparing, the pause button is already shown and the position is reset to
              // "0:00".
              updatePlayButtons(true);
              startBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              updateControls();
              updatePlayButtons(true);
              startBlink();
              break;
            // On pause the play button returns and the current time starts blinking. The next
            // Playing or Stopped state calls startBlink, which stops it.
            case Paused:
              updatePlayButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
          }
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position =
                intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          String nowPlayingTxt =
              intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.NOW_PLAYING_TEXT");
          // Empty text shows "no track". Non-empty text while the service is stopped is blanked,
          // unless the title already reads "no track". Null text also shows "no track".
          if (nowPlayingTxt != null) {
            if (nowPlayingTxt.length() == 0) {
              nowPlayingTxt = getString(R.string.no_track);
            } else {
              if (audioService != null) {
                if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null) {
                    String noTrack = getString(R.string.no_track);
                    if (!statusText.equals(noTrack)) {
                      nowPlayingTxt = "";
                    }
                  }
                }
              }
            }
          } else {
            nowPlayingTxt = getString(R.string.no_track);
          }
          setTrackTitle(nowPlayingTxt);
        } else if ("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.cytavel.djsenorita.senorita.broadcast.ERROR".equals(action)) {
          String errorMessage =
              intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's playlist with the stored modes, sync it with the
   * service and redraw. LOADED also saves the list and refreshes the controls. NOT_LOADED falls
   * back to expanding. ERROR stops the spinner only for expansion failures.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean serviceIsPlayingThisPlaylist = true;
        // Checked before the playlist field is replaced. A missing service gives false, a service
        // without a playlist gives true, and a service holding another list gives false.
        if (audioService == null
            || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist)) {
          serviceIsPlayingThisPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        Playlist foundPlaylist = Audio551266_PlaylistManager.getCurrentPlaylist();
        if (foundPlaylist != null) {
          playlist = foundPlaylist;
          playlist.repeat = repeatMode;
          playlist.mode = playlistMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (serviceIsPlayingThisPlaylist) {
            // serviceIsPlayingThisPlaylist can only be true when audioService is non-null, so the
            // service is safe to use here.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          updateControls();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      } else if ("com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean serviceIsPlayingThisPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist)) {
          serviceIsPlayingThisPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        Playlist foundPlaylist = Audio551266_PlaylistManager.getCurrentPlaylist();
        if (foundPlaylist != null) {
          playlist = foundPlaylist;
          playlist.repeat = repeatMode;
          playlist.mode = playlistMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          if (serviceIsPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        // The spinner stops after any expansion result, even when the manager returned no
        // playlist.
        stopRefreshSpin();
      } else if ("com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.cytavel.djsenorita.senorita.Audio551266.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status =
            intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
          // define.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Runs on a background thread and reads and updates the activity's cache entries directly. For
   * each playlist item it reconciles the pinned and downloaded state with the files on disk,
   * starts queued downloads and marks the current item's playback status. onPostExecute redraws
   * the list on the UI thread when anything changed.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio551266 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean hasChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean canUseCache = NetworkState.canUseCache();
        boolean allowDownload = NetworkState.canDownload();
        if (activity.audioService != null) {
          boolean serviceIsPlayingThisPlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another playlist, an empty item stands in as the current item.
          // The status block further down also requires serviceIsPlayingThisPlaylist.
          AudioItem currentItem =
              serviceIsPlayingThisPlaylist
                  ? activity.audioService.getCurrentItem()
                  : AudioItem.empty();
          int size = activity.playlist.size();
          for (int index = 0; index < size; index++) {
            if (isCancelled()) {
              break;
            }
            AudioItem listItem = activity.playlist.getItem(index);
            if (listItem != null) {
              String path = listItem.location;
              boolean isCurrent = listItem.sameAs(currentItem);
              if (activity.cacheService.isRegistered(path)) {
                CacheItem cacheItem = activity.cacheService.getItem(path);
                if (cacheItem.pinned) {
                  // A pinned entry stays pinned only while the cache can be used and its cached
                  // file exists on disk. Otherwise it is unpinned and counted as a change.
                  if (!(canUseCache && activity.cachedFileExists(cacheItem.path))) {
                    activity.cacheService.setPinned(path, false);
                    hasChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (canUseCache && activity.cachedFileExists(cacheItem.path)) {
                    activity.cacheService.setPinned(path, true);
                  } else {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  hasChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded only while downloads are allowed, and never for
                // live streams or items that are not downloadable.
                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                  if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                    activity.cacheService.download(listItem.location);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.STREAMING)
                    && (!serviceIsPlayingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  hasChanged = true;
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. In any other state it is left alone.
              if (serviceIsPlayingThisPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                }
                hasChanged = true;
              }
            }
          }
        } else {
          // Without a service only the pin reconciliation runs. Queued downloads and playback
          // marks are left untouched.
          int size = activity.playlist.size();
          for (int index = 0; index < size; index++) {
            if (isCancelled()) {
              break;
            }
            AudioItem listItem = activity.playlist.getItem(index);
            if (listItem != null) {
              String path = listItem.location;
              if (activity.cacheService.isRegistered(path)) {
                CacheItem cacheItem = activity.cacheService.getItem(path);
                if (cacheItem.pinned) {
                  if (canUseCache && activity.cachedFileExists(cacheItem.path)) {
                    continue;
                  }
                  activity.cacheService.setPinned(path, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (canUseCache && activity.cachedFileExists(cacheItem.path)) {
                    activity.cacheService.setPinned(path, true);
                  } else {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                }
                hasChanged = true;
              }
            }
          }
        }
      }
      return new Boolean(hasChanged);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // onPostExecute runs on the UI thread, so touching the adapter here is allowed. A cancelled
      // task does not redraw.
      boolean changed = (Boolean) result;
      if (!isCancelled()) {
        if (changed && activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
