/*
 * Shows a playlist of audio tracks and hands playback to a bound AudioService through
 * start-service intents, while a bound AudioCacheService tracks downloads. onStart binds both
 * services and registers three local broadcast receivers; onStop unbinds and unregisters them, so
 * audioService may be null when a control is used. Audio551264_PlaylistManager loads, expands and
 * saves expandable playlists, and its broadcasts replace the playlist field and reattach it to the
 * service; other playlists are built from resource arrays. Shuffle and repeat modes live in shared
 * preferences and are copied onto both playlists. Context-menu actions set system sounds after
 * permission checks, manage downloads or open a track-info dialog.
 */
package com.cytavel.djsenorita.senorita;

import android.Manifest;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter. onCreate wires up the buttons and refreshAdapter
 * wires up the adapter, so onClick, onItemClick and onCreateContextMenu all receive events from
 * views this class connects itself.
 */
public class Audio551264 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;

    /**
     * Obtained in onCreate and used by onStart to register the three receivers and by onStop to
     * unregister them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance shares one helper. isParentReachable passes it this activity and
     * the "material" tag string.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Background color last applied to the music controls. It is set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int swatchColor;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved in the instance state, and
     * refreshPlaybackUi, the Stopped state and the now-playing handler compare it with the
     * no-track string to decide whether to overwrite the title.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio551264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It is null until
     * the first bind completes, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field also acts as a registration flag. Non-null means registered, which
     * onStart checks to avoid registering twice and onStop checks before unregistering and nulling
     * it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in dialog 2. They are written to the instance state
     * and read back in onCreate, so onPrepareDialog can refill the dialog after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while progress dialog 3 is pending, and
     * when present in the saved state it makes onCreate treat the restore as a track-info restore.
     */
    AudioItem trackInfoItem;

    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled when a fetch completes.
     */
    LoadTask metadataTask;
    /**
     * Location of the last stream whose status check came back unreachable or not a status page.
     * isNewTrackUrl compares locations against it, and it is kept across recreation under the
     * "LastBad7Html" key. Being volatile, every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expansion by the playlist manager. It decides whether the
     * playlist is loaded, expanded and saved through the manager service or built directly from
     * resources, and it is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the service and a playlist are present.
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean playFirstPending;

    /**
     * Set when the base class is asked for a non-configuration instance and reset in each onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only if needsRefresh was true when the menu was created.
     * refreshPending records a request to show refresh progress that arrived before the menu
     * existed, so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needsRefresh;

    /**
     * True while the track-info dialog should be visible. Its OK button and cancel clear it, and
     * it is saved so onCreate can restore the dialog content and avoid reloading a cached
     * playlist.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * -1 means not yet resolved, and onCreate then replaces it with the theme's accent color. The
     * share actions pass it to ThemeColors.getColorName when no track text is available.
     */
    int themeColor = -1;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index held while a
     * permission prompt is open. -1 in both means nothing is pending. onActivityResult and
     * onRequestPermissionsResult read them back to finish setting the sound.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new shuffle or repeat message sets the text of the
     * same Toast object instead of creating another.
     */
    private Toast toast = null;
    /**
     * Fallback tints used until applyThemeColors runs. activeColor tints the transport controls
     * and the enabled mode icons, and inactiveColor tints shuffle and repeat while they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is set, so a bind
     * still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context and options menus. All of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * cacheBound holds bindService's return value from onStart, before the connection arrives, so
     * it means a bind was accepted. audioCacheService stays null until onServiceConnected and is
     * cleared again in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceHolder cacheCallback;
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily. setPlayPauseVisibility looks them up again when null and shows exactly one
     * of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached views. onStop nulls seekBar and trackTitleView, so the next refreshPlaybackUi or
     * setTrackTitle looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the paused-time blink. Each blinker tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity, so it posts to the main thread's looper. Fetch callbacks
     * use it to change dialogs and show toasts.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate. It is -1 until then, or if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent. -1 means none, and it is reset to -1 once the
     * request is handled.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time between visible and invisible while blinking
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            // A tick does nothing until the time view has been looked up, and blinkState only
            // flips while the view exists.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Completes the bind started in onStart or playTrack. It stores the service, reconciles the
     * service's playlist with this screen's, starts any requested track and refreshes the shuffle
     * and repeat icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast assumes the bound service returns a ServiceBinder whose serviceReference
            // holds the AudioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Controls are refreshed before any playlist change, so the seek bar and title show
            // whatever the service was already doing.
            refreshPlaybackUi();
            // A paused track from this playlist starts the time display blinking, the same as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If the service already holds an equivalent playlist, this screen adopts the
                    // service's instance, so both sides share one object and its current index. A
                    // non-empty service playlist that is not equivalent is left untouched.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this screen's, so later
                    // play commands have tracks to act on.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the intent takes priority over playFirstPending. Both
                // requests are cleared here, so each start happens at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The icons follow the stored preferences rather than the service, so they match the
            // check marks in the options menu.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given the shared cache file name and merges this screen's
     * own cache file into it. A CacheSyncTask then reconciles the cache entries with the current
     * playlist in the background.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService= (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio551264_cache.dat");
            cacheTask = new CacheSyncTask(Audio551264.this);
            // The task is kept in a field so onStop can cancel it.
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flags are reset here. audioCacheService keeps its reference until onStop
            // clears it.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons, restores saved state, and then either asks
     * the playlist manager for a playlist (expandable tracks) or builds one from resource arrays.
     * Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551264_activity_title);

        // The controls layout is inflated into the stub. Because the inflated id is NO_ID, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick. A button the layout lacks is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeColors.getAccentColor(this);

        // True when the dialog was showing, or an info fetch was in progress, before recreation.
        // It makes the load below pass a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState. The same holds for every
            // key read below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved in-progress item counts as a restore even when the dialog flag was false.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status line is shown right away, so a title appears before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the extra is absent, or when the screen is recreated. The track starts once
            // a playlist and the service are both present, in onServiceConnected or
            // refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, whatever the saved state holds.
        playFirstPending = false;

        // If the manager is already loading or expanding, no new request is sent. The running
        // job's broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio551264_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists arrive asynchronously. needsRefresh keeps the refresh item in
            // the options menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551264_track_types, R.array.Audio551264_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // A saved playlist up to one day old is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same key, so both paths describe the same playlist.
                builder.key = "Audio551264/playlist_993708_245788_551264";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio551264_track_files, R.array.Audio551264_track_titles, R.array.Audio551264_track_descriptions, R.array.Audio551264_track_types);
                tracksBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                tracksBuilder.mode = getShuffleMode();
                tracksBuilder.repeat = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, the refresh flags are still computed.
            // After recreation they come from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551264_track_types, R.array.Audio551264_track_files);
                needsRefresh = playlistExpandable;
            }
            // Progress is shown only for a running expansion, not for a plain load.
            if (Audio551264_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // The same call is repeated in onDelayedAdLoad.
        AdsHelper.load(this, adLayout);

        // The rotation is stored in displayRotation.
        WindowManager winman = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch yet, so the colors are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the active tint from the swatch accent, or for -1 from the contrast color of the
     * toolbar theme color. It then tints the toolbar color with the active tint to get the
     * inactive one. Transport buttons and time and title text get the active tint; shuffle and
     * repeat start inactive until updateShuffleIcon or updateRepeatIcon runs.
     */
    private void applyThemeColors(int swatchAccentColor)
    {
        if (swatchAccentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            // When resolveThemeId yields 0, activeColor keeps its previous value, which is the
            // field default on the first call.
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.resolveColor(this, toolbarTheme));
            }
        }
        else
            activeColor = swatchAccentColor;

        // inactiveColor equals activeColor unless the toolbar theme resolves below.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.tint(ThemeUtils.resolveColor(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView now_play_text = (TextView)findViewById(R.id.track_title);
        if (now_play_text != null)
            now_play_text.setTextColor(activeColor);

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(activeColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(activeColor);
    }

    /**
     * Called by the base activity with swatch colors. A background of -1 leaves the controls'
     * background as it was. The accent goes straight to applyThemeColors, where -1 selects the
     * theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout actionLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (actionLayout != null)
                actionLayout.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(swatchAccentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Lowercases the type name and appends the suffix: "Audio" gives "audio", then "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service if no bind is pending, binds the cache service, registers the three
     * local receivers and refreshes the controls. onStop undoes each step, so the two methods must
     * stay symmetric.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // bindPending is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindPending = true;
            Intent intent = new Intent("com.cytavel.djsenorita.senorita.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the bind is refused. Storing that result means onStop
        // only unbinds a bind that was accepted.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // through the same manager in this process reach them.
            IntentFilter audioServiceFilter = new IntentFilter("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // If audioService is still null, this shows the idle state. onServiceConnected refreshes
        // again once the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Returning to a stopped activity reloads an expandable playlist according to the manager's
     * status: EXPANDED runs the expansion again and SAVED reloads the file with a one-day maximum
     * age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdsHelper.refresh();

            PlaylistStatus status = Audio551264_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Every pause stores the list position and the playlist state, so refreshAdapter can scroll
     * back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved into the activity's private preferences.
        savePlaylistPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdsHelper.load(this, adLayout);
    }

    /**
     * Reverses onStart and also saves an expandable playlist. It releases the cache task, both
     * service bindings and all three receivers, then drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // No save is started while the manager is already saving or expanding, so only one job
        // runs at a time.
        if (playlistExpandable && !Audio551264_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The task reads the activity's audioCacheService, so it is cancelled before that field is
        // cleared below.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (serviceBound || bindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
            // Only the cache service reference is cleared here. audioService keeps its reference
            // until onDestroy.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next refreshPlaybackUi and setTrackTitle look the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any running track-info fetch, forgets the pending item and drops the service
     * reference. The connection itself was already unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes, under the same keys, everything that onCreate reads back. A key renamed in one place
     * must be renamed in the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows. Otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the resource tracks and, because of
     * SAVE_AFTER_EXPANDING, to save the result to the JSON file. The result arrives later as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551264_PlaylistManager.class);

        // A template carrying the key, the stored modes and the id is given to setCurrentPlaylist
        // before the service is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio551264/playlist_993708_245788_551264";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.id = getClass().getName();

        Audio551264_PlaylistManager.setCurrentPlaylist(builder.build());

        // These four resource ids must match the ones onCreate uses for the direct build.
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551264_track_files);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551264_track_titles);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551264_track_descriptions);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551264_track_types);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551264_playlist.json");
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
     * position. If an auto-play or first-track request is pending and the service is free, it
     * starts that track.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551264));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaylistPosition. It is 0 when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or paused on a
                // different playlist. Example: the service is paused on this same playlist, so
                // nothing starts, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
                return;

            // Reached after either branch, so the first-track request is used up even when
            // playback was left running.
            playFirstPending = false;
        }
    }

    /**
     * Negative positions are ignored. Any other tapped row starts that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects trackIndex in the local playlist, gives the playlist to the service and sends a play
     * intent carrying the index. If the service is not bound yet, the same intent is used to bind,
     * and the controls refresh when the connection arrives. Nothing happens when the adapter has
     * no item at the index or the service is null.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // The service's trackIndex is set to 0 and auto-start is turned off before the intent
            // is sent. The chosen track travels only in the TRACK_INDEX extra.
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes refreshPlaybackUi read the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. The list position is kept
     * separately, in the per-activity getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cytavel.djsenorita.senorita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the enum
     * name under REPEAT_MODE and shows an optional toast. getRepeatMode reads that name back with
     * valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeat = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously. The stored name must stay a valid RepeatMode
                // constant, or valueOf in getRepeatMode throws.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, and reshuffles them when
     * switching to SHUFFLE. It then updates the icon, stores the name under PLAYLIST_MODE and
     * shows an optional toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.mode = playlistMode;
            // The service's playlist is reshuffled only when matches reports it different from the
            // local playlist, which has just been shuffled, or when there is no local playlist.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Converts the stored name with valueOf, defaulting to OFF when the key is missing. valueOf
     * never returns null, so the fallbacks below run only when prefs itself is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        // Fallback order: local playlist, then service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeat;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.mode;
            else if (audioService != null)
                shuffleMode = audioService.getPlaylistMode();
            else
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, the playlist's state name and its current index into
     * the per-activity preferences. No row fully visible (NO_POSITION) is saved as 0.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Example: with rows 3 to 8 fully visible and row 2 cut off, 3 is saved.
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION)
                itemPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and pins share as an always-shown action. The refresh item is kept
     * only when needsRefresh is set, and a progress request that arrived before the menu existed
     * is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is captured here so showRefreshProgress and hideRefreshProgress can
        // expand and collapse its action view.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens, so the check
     * marks follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleResId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleResId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed in the switch, checks the off item.
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK :
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatResId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The shuffle items
     * leave result false, so the base class sees them as well. The repeat items are handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
            case R.id.shuffle_mode_off :
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on :
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share:
            {
                // The share text is the service's now-playing title plus a remote track's
                // location, or else the local current item's description. When both are empty, it
                // falls back to a message naming the theme color. Example: title "Song" on a
                // remote track gives listening_to with "Song", then a space and the location.
                String description = "";

                String msg = null;
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += currentTrack.location;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    // getTrackDescription already wraps its text in the listening_to string.
                    description = getTrackDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                    msg = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                else
                    msg = description;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, so refreshAdapter can scroll back once the
                // expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * False when either side is missing. Otherwise it asks Playlist.isSameAs against the service's
     * playlist. Receivers and controls use it to ignore playback of a different playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Builds the long-press menu for a valid row. Each entry stores the row position as its item
     * id and the action as its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. onContextItemSelected switches on that group id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int selectedPosition)
    {
        if (playlist != null && playlist.isValidIndex(selectedPosition))
        {
            AudioItem item = playlist.getItem(selectedPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only when hasTelephony reports a phone type.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, selectedPosition, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, selectedPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, selectedPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, selectedPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id. Every handled group returns true, while an unknown group or an
     * item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateContextMenu.
        final int selectedPosition = item.getItemId();
        if (selectedPosition != -1)
        {
            Intent intent;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 first check that the app may write system settings. If it may not,
                // the user is sent to the settings screen and the request resumes in
                // onActivityResult.
                case 1 :
                    if (ringtoneMenuEnabled)
                    {
                        int requestCode = 1;

                        if (canWriteSettings())
                            checkStoragePermissionThenSet(requestCode, selectedPosition);
                        else
                            requestWriteSettingsPermission(requestCode, selectedPosition);
                    }
                    break;
                case 2 :
                    if (notificationMenuEnabled)
                    {
                        int requestCode = 2;

                        if (canWriteSettings())
                            checkStoragePermissionThenSet(requestCode, selectedPosition);
                        else
                            requestWriteSettingsPermission(requestCode, selectedPosition);
                    }
                    break;
                case 3 :
                    if (alarmMenuEnabled)
                    {
                        int requestCode = 3;

                        if (canWriteSettings())
                            checkStoragePermissionThenSet(requestCode, selectedPosition);
                        else
                            requestWriteSettingsPermission(requestCode, selectedPosition);
                    }
                    break;
                case 4 :
                    // Shares the selected row's description, or a message naming the theme color
                    // when the description is empty. A missing item or playlist shows an error
                    // toast instead.
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedPosition);
                            if (audioItem != null)
                            {
                                String description = getTrackDescription(audioItem);
                                String msg = null;
                                if (description.length() == 0)
                                    msg = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                                else
                                    msg = description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Queues a download with autoplay. A PendingIntent to the audio service carries
                // the track index, playlist id, title and a nested PendingIntent that reloads the
                // saved playlist. It goes to the bound cache service, or in a DOWNLOAD intent when
                // the service is not bound.
                case 11 :
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code, so two requests with
                            // otherwise equal intents do not resolve to the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist cacheLoadPlaylist = playlist;

                            String cacheLoadTitle = audioItem.title;

                            Intent cacheIntent = new Intent("com.cytavel.djsenorita.senorita.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", selectedPosition);
                            cacheIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                            if (cacheLoadPlaylist != null)
                                cacheIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_ID", cacheLoadPlaylist.id);
                            cacheIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_MANAGER_PREFIX", Audio551264_PlaylistManager.getActionPrefix());
                            if (cacheLoadTitle != null && !cacheLoadTitle.isEmpty())
                                cacheIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TITLE", cacheLoadTitle);

                            intent = Audio551264_PlaylistManager.createLoadIntent(this, "Audio551264_playlist.json");
                            int managerRequestCode = IdGenerator.next();
                            PendingIntent managerPendingIntent = PendingIntent.getService(this, managerRequestCode, intent, 0);
                            cacheIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.location, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // A plain download without autoplay, sent through the bound cache service or a
                // DOWNLOAD intent.
                case 12 :
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.location);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                                serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service. Without it nothing happens.
                case 13 :
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cacheItem = playlist.getItem(selectedPosition);
                        if (cacheItem != null)
                            audioCacheService.cancelDownload(cacheItem.location);
                    }
                    break;
                // Groups 14 and 15 both start the selected track, like a tap on the row.
                case 14 :
                {
                    playTrack(selectedPosition);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15 :
                {
                    playTrack(selectedPosition);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 send pause or stop only when the selected row is the track the
                // service is playing from this playlist.
                case 16 :
                    if (audioService != null && playlist != null)
                    {
                        boolean sendPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedPosition);
                        if (sendPause)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17 :
                    if (audioService != null && playlist != null)
                    {
                        boolean sendStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedPosition);
                        if (sendStop)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets progress to 0. For the playing track the service also seeks to the start;
                // in both cases a bound cache service has its stored progress for that location
                // cleared. The list redraws only if something changed.
                case 18 :
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedPosition);
                        if (isCurrent)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seek(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getLocation(selectedPosition), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getLocation(selectedPosition), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file for the track, through the bound service or a DELETE
                // intent.
                case 19 :
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(audioItem.location);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Stores the item and opens progress dialog 3. onPrepareDialog then starts the
                // fetch, which ends by opening dialog 2.
                case 6 :
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Second permission step. With external-storage write permission it sets the sound at once;
     * without it, it requests the permission, first explaining in a dialog when the system asks
     * for a rationale. The pending fields carry the track to onRequestPermissionsResult.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show message explaining why we need permission
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                // Uses the stored pendingRequestCode, so the result comes back
                                // under the same 1-to-3 code that picks the sound type.
                                ActivityCompat.requestPermissions(Audio551264.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(msg, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1 :
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, so no later callback applies the same request again.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // A grant for codes 1 to 3 sets the pending track as the matching sound, and an empty
        // result array counts as a denial. The pending fields are cleared afterwards for every
        // code, granted or not.
        switch (requestCode) {
            case 1 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen for modifying system settings for
     * this package with request code 50, which onActivityResult matches. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                    {
                        final int REQUEST_CODE = 50;

                        Intent intentSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intentSettings.setData(Uri.parse("package:com.cytavel.djsenorita.senorita"));
                        startActivityForResult(intentSettings, REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE :
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Below API 23 there is no runtime grant for writing settings, so it reports true. From API 23
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Completion path for a live-stream status fetch. It clears the in-flight state, then on the
     * main thread closes the progress dialog, fills the dialog fields and shows dialog 2. Null
     * metadata, or metadata equal to TrackMetadata.empty(), shows only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream goes after a blank line. Example: item
                        // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String streamStats = "";

                        // online works as a flag: any non-zero value shows the online status. The
                        // four listener and bitrate lines follow, one per line.
                        streamStats += getString(metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        String metadataCurrent = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners);
                        String metadataPeak = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String metadataMax = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String metadataBitrate = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        streamStats += metadataCurrent + newLine + metadataPeak + newLine +
                                metadataMax + newLine + metadataBitrate;

                        trackInfoShoutcast = streamStats;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams have no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackUrl(item.location);
                }
            });
        }
    }

    /**
     * True for a non-null location that differs from lastBadHtml. onPrepareDialog uses it so that
     * a stream whose last status check failed is not fetched again and gets the plain dialog
     * instead.
     */
    private boolean isNewTrackUrl(String trackUrl)
    {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info view and 3 an indeterminate progress
     * spinner. Their content is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and forgets the item. The
                // dialog is removed only when a fetch was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2 it shows each section only when its text is non-empty and restores the scroll
     * offset. For dialog 3 it starts the fetch that fits the item: a stream status fetch for live
     * streams, file-descriptor metadata for assets, or stream metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no empty heading behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadView != null)
                        artistHeadView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadView != null)
                        artistHeadView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadView != null)
                        albumHeadView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadView != null)
                        albumHeadView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadView != null)
                        yearHeadView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadView != null)
                        yearHeadView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadView != null)
                        shoutcastHeadView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadView != null)
                        shoutcastHeadView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadView != null)
                        descriptionHeadView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted, so it runs after the dialog has laid out the
                            // restored text.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadView != null)
                        descriptionHeadView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // A null item closes the spinner and shows an error toast.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream)
                {
                    if (isNewTrackUrl(item.location))
                    {
                        trackInfoItem = item;
                        MetadataFetchTask.ResolveListener listener = new MetadataFetchTask.ResolveListener()
                        {
                            @Override
                            public void onStatus(String location, int status)
                            {
                                // Only an unreachable server or a page that is no status page stores
                                // the location in lastBadHtml; any other status leaves it as it was.
                                if ((status == MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE) || (status == MetadataFetchTask.STATUS_UNREACHABLE))
                                    lastBadHtml = location;
                            }

                            @Override
                            public void onResolved(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // The task is kept in metadataTask, so cancelling the spinner or
                        // destroying the activity can stop it.
                        MetadataFetchTask loadTask = new MetadataFetchTask(listener);
                        metadataTask = loadTask;
                        loadTask.execute(new String[] { item.location });
                    }
                    else
                    {
                        // A location whose last status check failed is not fetched again. The
                        // plain dialog is posted instead.
                        mainHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                                metadataTask = null;
                                trackInfoItem = null;
                                trackInfoScrollY = 0;
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                else
                {
                    // Non-live tracks have their artist, album and year read, and the callback
                    // fills dialog 2 with them.
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            removeDialog(3);
                            metadataTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            // A null TrackInfo leaves the artist, album and year sections empty
                            // instead of showing values from an earlier track.
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            showingTrackInfo = true;
                            trackInfoScrollY = 0;
                            showDialog(2);
                        }
                    };

                    // Assets are opened as file descriptors with the playlist folder prefixed:
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3". A dialog restored before
                    // the playlist loads uses this screen's folder. openFd throws for compressed
                    // assets, and the catch then drops the fetch.
                    if (item.isAsset())
                    {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                        metadataTask = assetInfoLoader;
                        try
                        {
                            String fileUri = item.location;

                            String folder = playlist != null ? playlist.folder : getClass().getSimpleName();

                            if (folder != null && !"".equals(folder))
                                fileUri = folder + "/" + fileUri;

                            assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUri) });
                        } catch (IOException e)
                        {
                            // On failure the in-flight state is dropped. Removing the dialog and
                            // showing the toast are posted, so they run after onPrepareDialog
                            // returns.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio551264.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoLoader streamTask = new StreamInfoLoader(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.location } );
                    }
                }
            }
            else
            {
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio551264.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen (request 50). If writing is now allowed
     * and a request is pending, the storage check continues; otherwise the pending request is
     * dropped. Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        final int REQUEST_CODE = 50;

        if (requestCode == REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as a
     * device without calls.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step for the sound menus. It requires mounted external storage, a valid row and a
     * track that is not a live stream, then sends the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. Each failure shows a toast, most of them naming
     * the sound type.
     */
    private void setAsSound(int selectedPosition, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(selectedPosition) ? playlist.getItem(selectedPosition) : null;
                if (item != null)
                {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A device without telephony can still set notification and alarm sounds,
                        // but not a ringtone.
                        boolean telephony = hasTelephony();
                        if (!telephony && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException; the callers here pass only the three handled types.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundName = "";

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE :
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                soundName = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundName;
    }

    /**
     * Builds share text from the title and optional artist, album and year in parentheses, adds
     * the location for remote items, and wraps the result in the listening_to string. Example:
     * title "Song", artist "Band", album "Live" gives "Song (Band, Live)".
     */
    private String getTrackDescription(AudioItem audioItem)
    {
        String description = "";
        if (audioItem != null)
        {
            String baseDescription = audioItem.title;
            if (baseDescription != null && baseDescription.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album and year is
                // present. Otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = baseDescription + " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear)
                        description += year;

                    description += ")";
                }
                else
                    description = baseDescription;

                // Remote items get their location appended after a space.
                if (audioItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.location;
                }
            }
            else
            {
                // With no title, the location alone is used and no remote suffix is added. A null
                // item or an empty location leaves an empty description inside listening_to.
                String baseUrl = audioItem.location;
                if (baseUrl != null && baseUrl.length() > 0)
                    description = baseUrl;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and starts its current
     * index. Prev and next go through the service only when it plays this playlist; otherwise they
     * move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, the index defaults to 0.
                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Without the service this only changes which row is current. No audio starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes: SEQUENTIAL turns shuffle on, and any other mode
                // turns it off.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL :
                    {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    default :
                    {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the request
     * in refreshPending, which onCreateOptionsMenu replays.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Collapses the action view if the menu exists and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The
     * controls are live only while the service plays this screen's playlist; otherwise everything
     * resets to 0:00 and the no-track title. Without a seek bar in the layout, nothing is updated.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            boolean isMediaLoaded = audioService.hasCurrentTrack();
            if (isMediaLoaded)
            {
                // The bar's range is the track duration, so progress shares units with getPosition
                // and seek.
                seekBar.setMax(audioService.getDuration());

                // The title is read from the service again when the cached view was dropped,
                // nothing has been shown yet, or the no-track text is showing.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String nowPlayingText = audioService.getTitle();
                    setTrackTitle(nowPlayingText);
                }

                int seekPosition = audioService.getPosition();
                // -1 means the service reports no position, so the bar and label start at zero.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");

                // Starts the one-second polling loop, which progressUpdater reschedules while
                // playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // Each refresh sets a new listener. Drags by the user seek the service only while it
            // still plays this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seek(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The play/pause buttons follow the service's playing state, further limited to this
            // playlist inside setPlayPauseVisibility.
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisibility(isPlaying);
        }
        else
        {
            // Idle state: the bar is disabled, the times and title reset, the blink stops and the
            // list redraws to clear any playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as the maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts a fresh expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.LOAD", null, this, Audio551264_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551264_playlist.json");
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager's static slot, then starts a SAVE job for the same
     * JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.action.SAVE", null, this, Audio551264_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551264_playlist.json");
        // The static slot must be filled before startService, because the save job is started
        // right after.
        Audio551264_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the new playlist to the service, keeping the playing track selected when the
    // service still holds the same playlist in another form.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service playlist is not equal to the current field but isSameAs the new
                // playlist, the playing item's index is looked up in the new playlist. A service
                // playlist unrelated to the new one stops the hand-over before setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentTrackIndex = servicePlaylist.currentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the item is searched for first by
                    // identity, then by location.
                    if (currentTrackIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfLocation(currentItem.location);
                        }
                        else
                            currentTrackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setIndex(currentTrackIndex);
                }

                // The new playlist takes over the service's current playback state.
                newPlaylist.state = audioService.getState();
            }

            // trackIndex is reset to 0 whenever the service is handed a playlist here, as in every
            // other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Shows pause only when playing and the service holds this playlist; otherwise it shows play.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        // Example: the service plays a different playlist, so isPlaying is true but play stays
        // visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Polls the service once a second while it plays, updating the bar and the time label. It
     * stops rescheduling when playback stops, audioService is null or seekBar was cleared in
     * onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * SEQUENTIAL, or any mode not listed, restores the shuffle drawable with the inactive tint.
     * SHUFFLE only switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL :
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE :
                {
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default :
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the inactive tint. ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the repeat drawable, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case OFF :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one shared Toast is created on first use and
     * given the new text.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio551264.this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String string)
    {
        statusText = string;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(string);
    }

    /**
     * Stops the blink and forces the time visible, because the blink could have stopped on its
     * invisible phase.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts on service broadcasts only while the service plays this playlist, so events from other
     * playback are dropped. State changes update the title, buttons and blink; position events
     * move the bar; text events update the title; errors show the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.STATE");
                intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown name, so the sender must put a
                // PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing :
                    {
                        if (audioService != null)
                        {
                            String nowPlayingText = audioService.getTitle();
                            setTrackTitle(nowPlayingText);
                        }
                        // Preparing counts as playing for the buttons, and the bar and time reset
                        // for the new track.
                        setPlayPauseVisibility(true);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing :
                        refreshPlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused :
                    {
                        // A paused track blinks its current time until playback resumes or stops.
                        setPlayPauseVisibility(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    case Stopped :
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. New text that arrives while the service
                // is stopped is blanked, unless the no-track text is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE");

                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the field,
     * takes on the stored modes, is attached to the service and shown. A failed load starts an
     * expansion, and an expansion error stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field changes. It is true when the service has no playlist,
                // or one matching the old local playlist, and then the service is switched to the
                // new one below.
                boolean isSamePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;

                // Read the modes before the new playlist replaces the current one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static slot, not in the intent.
                Playlist newPlaylist = Audio551264_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.mode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once. The expanded branch skips this
                    // because expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isSamePlaylist)
                    {
                        // audioService is non-null here, because isSamePlaylist is false whenever
                        // it is null.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;

                // Read the modes before the new playlist replaces the current one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio551264_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.mode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The progress indicator is hidden even when the manager delivered no playlist.
                hideRefreshProgress();
            }
            else if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that produced nothing falls back to expanding the tracks from resources.
                expandPlaylist();
            }
            else if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cytavel.djsenorita.senorita.Audio551264.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for an unknown name, so the manager must send a
                    // PlaylistStatus constant name. ERROR_LOADING and ERROR_SAVING are accepted
                    // without any visible change.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING :
                        {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING :
                        case ERROR_SAVING :
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once per cache-service connection and reconciles each playlist item's cache entry in
     * the background. Pinned entries without a usable file are unpinned and downloaded ones are
     * pinned or reset; queued items download when allowed, and play marks follow the service's
     * current item. If anything changed, the list redraws.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The task reads the activity's playlist and both service fields directly. onStop cancels
         * it before clearing the cache service.
         */
        final Audio551264 activity;

        CacheSyncTask(Audio551264 activity)
        {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] object)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean canUseCache = NetworkState.canUseCache();
                boolean allowDownload = NetworkState.canDownload();
                if (activity.audioService != null)
                {
                    // When the service plays a different playlist, rows are compared with
                    // AudioItem.empty(), so no row counts as current.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemUrl = item.location;
                        boolean isCurrentItem = item.sameAs(currentItem);
                        if (activity.audioCacheService.isRegistered(itemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            if (cacheItem.pinned)
                            {
                                // A cached file counts only if cache use is allowed, a path is
                                // recorded and the file exists at the path the service resolves.
                                boolean cacheValid = canUseCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                if (!cacheValid)
                                {
                                    activity.audioCacheService.setPinned(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheValid = canUseCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                if (cacheValid)
                                {
                                    activity.audioCacheService.setPinned(itemUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                // A downloaded entry always counts as a change: it is pinned when
                                // its file is usable and reset to NONE otherwise.
                                changed = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;

                            // Queued items start downloading only when the network allows it and
                            // the item is downloadable and not a live stream.
                            if (allowDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                            {
                                boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
                                if (downloadable)
                                {
                                    activity.audioCacheService.download(item.location);
                                }
                            }
                            else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on an item that is no longer current
                                // becomes STOPPED.
                                if (!isSamePlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's mark follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while it is paused.
                        if (isSamePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the pin and downloaded checks run.
                    // Queued downloads and play marks are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemUrl = item.location;
                        if (activity.audioCacheService.isRegistered(itemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            if (cacheItem.pinned)
                            {
                                boolean cacheValid = canUseCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                if (!cacheValid)
                                {
                                    activity.audioCacheService.setPinned(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheValid = canUseCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                if (cacheValid)
                                    activity.audioCacheService.setPinned(itemUrl, true);
                                else
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // Unboxes the result of doInBackground. Nothing redraws when the task was cancelled,
            // nothing changed or the list view is gone.
            boolean changed = (Boolean)object;

            if (isCancelled() || !changed || activity.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

}
