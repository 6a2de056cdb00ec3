/*
 * Shows a playlist, built from resource arrays or loaded and expanded through
 * Audio551265_PlaylistManager, and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps per-item cache state. onCreate builds or requests the playlist, onStart
 * binds both services and registers local broadcast receivers, and onStop saves the list, unbinds
 * the services and unregisters the receivers. PlaylistManagerReceiver swaps in loaded or expanded
 * lists and syncServicePlaylist hands them to the service, while AudioServiceReceiver and
 * updateNowPlaying keep the controls in step with playback. Context menu actions either set
 * sounds, through a write-settings and storage-permission chain tracked by pendingRequestCode and
 * pendingTrackIndex, or fetch track info behind managed dialogs. Shuffle and repeat modes persist
 * in shared preferences.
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
 * Activity with a playlist stored as a raw resource.
 */
public class Audio551265 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed to loadPlaylist as the maximum age of the saved
     * playlist file on a normal start and on a restart after a save.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. PROGRESS_DIALOG is up
     * while track info is fetched; showTrackInfo removes it and shows TRACK_DIALOG with the
     * result.
     */
    static final int TRACK_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    // Permission requests
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = REQUEST_WRITE_RINGTONE + 1;
    private static final int REQUEST_WRITE_ALARM = REQUEST_WRITE_RINGTONE + 2;
    /**
     * Request code for the system write-settings screen, passed to startActivityForResult and
     * checked only in onActivityResult; it is kept apart from the action types 1–3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Color for toolbar swatch when ready
    private int toolbarSwatchColor;

    // Message text shown when player is stopped
    private String statusText;

    // Audio playback Service
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; the null
     * check in onStart is what keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart, so a refused bind leaves it false and the
     * next onStart tries again. Cleared in onStop and on disconnection.
     */
    private boolean cacheServiceBound;
    /**
     * Set from the binder on connection and cleared in onStop; while it is null, callers fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    private Audio551265.SetRingtoneReceiver setRingtoneReceiver;
    private Audio551265.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is started on every cache-service connection; onStop cancels it, and its loops
     * check isCancelled between items.
     */
    private Audio551265.CacheSyncTask cacheSyncTask;

    /**
     * Root of the TRACK_DIALOG content, inflated in onCreateDialog. onPrepareDialog fills its
     * fields and onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoView;

    // Track Info Dialog
    int trackInfoScrollY;
    /**
     * The track info strings are written by setTrackInfo and round-trip through the instance
     * state, so a TRACK_DIALOG restored after recreation shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while PROGRESS_DIALOG is up; non-null means a fetch is
     * pending. Saved as a parcelable so onCreate knows a fetch was under way, and cleared by
     * showTrackInfo, by cancellation or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current metadata loader. Cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo drops the reference once results arrive.
     */
    LoadTask metadataTask;
    /**
     * Compared with a live stream's location in isNewTrack; when the two are equal,
     * onPrepareDialog shows empty metadata instead of starting a fetch. Volatile, so a write from
     * any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion by the playlist manager. In that case the
     * playlist arrives by broadcast, the refresh menu item is kept and onStop writes the list back
     * to file.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once the service and the playlist are both present; consumed
     * by onServiceConnected or by refreshAdapter, whichever gets there first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change, and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;    // playlist
    protected LinearLayoutManager layoutManager;    // recycler
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu then starts
     * the animation, which clears the flag.
     */
    private boolean progressWhenReady;  // onCreateOptionsMenu
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists or restored from saved state.
     */
    private boolean needRefresh; // instance state
    /**
     * True from showTrackInfo until TRACK_DIALOG is dismissed or cancelled; drives onPrepareDialog
     * and the saving of the scroll position.
     */
    boolean showingTrackInfo; // instance state

    /**
     * Playlist shown in the list. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers it, and after onServiceConnected it may be the very instance the service holds.
     */
    private Playlist playlist;
    private CacheServiceHolder cacheServiceHolder;

    // Playback scrub bar
    private SeekBar seekBar;

    /**
     * The time and title views are looked up lazily by their setters and then kept; onStop clears
     * trackTitleView so the next lookup starts fresh.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // UI elements
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible.
     */
    private ImageButton pauseButton;

    /**
     * -1 until the theme colour has been looked up in onCreate.
     */
    int themeColor = -1;

    /**
     * Holds the pending action type (1–3), while pendingTrackIndex holds the playlist index. -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Current player type
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current one
     * instead of queuing another toast.
     */
    private Toast toast = null;

    // Colors
    private int primaryColor = -536870913; // UI controls
    /**
     * Both colours are overwritten by applyToolbarColors, which runs at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int secondaryColor = -536870913; // shuffle, repeat

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    // Track if we are waiting for the AudioService to bind
    private boolean bindingInProgress = false;

    // Custom visibility of optional tools in the context menu
    private boolean showRingtoneOption = true;
    /**
     * Together with showRingtoneOption, these decide which entries onCreateContextMenu adds and
     * which groups onContextItemSelected acts on.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareMenu = true;

    /**
     * Visibility that the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity, so it posts to the main thread; loader callbacks use it to
     * change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Only a fresh
     * launch sets it, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may yield null; the later checks on audioService allow for
            // that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title now that the service is known.
            updateNowPlaying();
            isProgressLoggingEnabled();
            // When the service is paused on this same playlist, the current time blinks, just as
            // it does after a Paused broadcast.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSameAs the shown one, the service's instance replaces the shown one so both share
            // one object. If the service's list is null or empty, the shown list is handed over. A
            // different non-empty service list leaves both untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        // isCacheSyncEnabled returns false, so auto-start is switched off here.
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the service's instance as well, so the
                            // rows show the same object the service plays from.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // Auto-play runs once: an index from the launch intent takes precedence, otherwise
                // a pending request plays track 0. Both are cleared so that a later reconnection
                // does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, whichever branch ran above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service is first pointed at its general cache file and then merges this screen's
            // own cache file; the sync task started below works against the resulting state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio551265_cache.dat");
            isCacheSyncEnabled();
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551265.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the bound flag and the holder makes onStart bind again next time.
            cacheServiceBound = false;
            cacheServiceHolder = null;
            isCacheSyncEnabled();
        }
    };

    // Toggles the current time view to make it blink
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked the view up.
            if (currentTimeView != null) {
                // Shows the view when blinkVisible is set and hides it otherwise, then flips the
                // flag, so successive ticks alternate. resetTimeBlink stops the ticks and forces
                // the view visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // progressbar Runnable
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // seekBar is nulled in onStop, which ends this loop: without a seek bar nothing is
                // posted again.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar receives -1, which a
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Check if service is playing
                    if (audioService.isPlaying()) {
                        // Repeat every 1000 milliseconds
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // The runnable reposts itself only while the service is playing, so it stops
                    // on pause or stop; updateNowPlaying posts it again once playback is running.
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from a resource array, used by the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551265_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551265_activity_title);

        // Inflate UI components
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout, and NO_ID lets the inflated root keep
        // the id declared in its layout. If inflation returns null, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // The controls are looked up only after inflation so they can be found. Each button routes
        // its clicks to onClick, which switches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Not null-checked, so the layout must contain R.id.recycler. A fixed size tells
        // RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is looked up once and kept for the activity's lifetime.
        if (themeColor == -1)
            themeColor = ThemeColors.getAccentColor(this);

        // True when a track info dialog was showing or a fetch was pending at save time; onCreate
        // then asks for the playlist with a maximum age of 0.
        boolean showingTrackInfoNow;
        if (savedInstanceState != null) {
            showingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoNow;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means a fetch was under way, which counts as showing track
            // info.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingTrackInfoNow = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the saved status text before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // The restored flags let the menu restart the refresh animation and keep the refresh
            // item after recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoNow = false;
        }

        Intent intent = getIntent();
        // A recreated screen does not play the launch's track again.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent, meaning there is no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only a launch intent carrying an index triggers playback.
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is requested from file with a
        // maximum age of 0 if track info was showing or pending, and 86,400,000 on a plain start.
        // Otherwise the playlist is built at once from the four resource arrays and the stored
        // shuffle and repeat modes, and then shown.
        if (!Audio551265_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551265_track_types, R.array.Audio551265_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                if (showingTrackInfo || showingTrackInfoNow)
                    maxAgeMillis = 0L;
                else
                    maxAgeMillis = ONE_DAY_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The key, source type and id match those that expandPlaylist sets.
                playlistBuilder.key = "Audio551265/playlist_993708_245788_551265";
                Playlist.PlaylistBuilder itemsBuilder = playlistBuilder.withResources(this, R.array.Audio551265_track_files,
                        R.array.Audio551265_track_titles, R.array.Audio551265_track_descriptions,
                        R.array.Audio551265_track_types);
                itemsBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                itemsBuilder.mode = getShuffleMode();
                itemsBuilder.repeat = getRepeatMode();
                itemsBuilder.id = getClass().getName();
                playlist = itemsBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is made and
            // PlaylistManagerReceiver delivers the list. The expandable flag is recomputed only on
            // a fresh start, because restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551265_track_types, R.array.Audio551265_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh animation while expansion runs; the EXPANDED broadcast, or an
            // ERROR broadcast with ERROR_EXPANDING, stops it.
            if (Audio551265_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyToolbarColors to derive its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor to the given colour, or, for -1, to the contrast colour of the toolbar
     * theme's colour, then derives secondaryColor by tinting the toolbar colour with it. The
     * primary colour goes on play, pause, previous, next, the title and both times; the secondary
     * colour goes on the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveColor(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // Falls back to the primary colour when the theme attribute resolves to 0.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.tint(ThemeUtils.resolveColor(this, themeId), primaryColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTitle) {
        // -1 means there is no swatch, so the background is left alone. The title colour still
        // goes to applyToolbarColors, which treats -1 as the theme fallback.
        if (toolbarSwatch != -1) {
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(toolbarTitle);
    }

    /**
     * Lowercases "Audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a start while a bind is still pending does not bind
        // twice. The START intent carries player type 0.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.cytavel.djsenorita.senorita.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Stores bindService's result, so a refused bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only after onStop has cleared it, so
        // registration happens once per start.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Shows the no-track state until the service connects and this runs again.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. A status of EXPANDED starts a new
        // expansion, SAVED reloads the saved file with the one-day limit, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus status = Audio551265_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY_MILLIS);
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
        super.onPause();
        // The scroll position, player state and current index are written on every pause.
        savePlaylistState();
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
        // The list is written to file unless the manager is already saving or expanding, so a save
        // is not started while another save or an expansion runs.
        if (playlistExpandable && !Audio551265_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingInProgress counts as bound too, so a bind still waiting for its connection is
        // undone as well.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these views makes progressRunnable stop at its next tick and makes
        // updateNowPlaying look them up again after a restart. A null trackTitleView also lets the
        // next update take the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The metadata loader is cancelled and the pending item dropped before the activity goes
        // away, so no fetch is left running for this instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is under way, so onCreate reads null
        // otherwise. The keys here must match the ones read in onCreate.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while it is showing. Otherwise it
        // is not saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Builds an empty playlist carrying this screen's key, source type, modes and id, and hands it
     * to the manager as its current playlist. It then starts the EXPAND action with the resource
     * array ids and the playlist filename, and SAVE_AFTER_EXPANDING asks for the result to be
     * written to that file. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551265_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio551265/playlist_993708_245788_551265";
        playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        playlistBuilder.mode = getShuffleMode();
        playlistBuilder.repeat = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio551265_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551265_track_files);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551265_track_titles);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551265_track_descriptions);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551265_track_types);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551265_playlist.json");
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaylistState, or to 0 if none was saved.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551265));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // restore list position
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play waits until both the playlist and the service exist. A launch index plays only
        // if the service is stopped, or paused on a different list, and the index is cleared
        // either way. Example: with the service paused on this same list and launch index 2,
        // nothing plays and the paused position is kept.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without a launch index, track 0 is played only when a request is pending;
                // otherwise the service is left as it is.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first. Then, if the adapter has an item at that position and the
     * service is known, hands the playlist to the service and sends its play action with the
     * index. Clearing trackTitleView makes updateNowPlaying take the title from the service. If
     * the service is unbound, the same intent is used to bind, and onServiceConnected performs the
     * update.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setIndex(position);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cytavel.djsenorita.senorita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the shown playlist and the icon, then persists it with
     * commit, which writes before returning. A null or empty toastText, as passed from the menu,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeat = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shuffles the shown playlist when switching to SHUFFLE. The service's list takes the same
     * mode, but is shuffled separately only when servicePlaylist.matches(playlist) is false; when
     * it does match, the shuffle above is not applied to it again.
     */
    private void setShuffleMode(Playlist.PlaylistMode order, String toastText) {
        if (playlist != null) {
            playlist.mode = order;
            if (order == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.mode = order;
            if (order == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a constant. The fallback chain (playlist, then service, then OFF) runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeat;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the service's playlist mode
     * as the second fallback.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode order;
        if (prefs != null)
            order = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        else
            order = null;
        if (order == null) {
            if (playlist != null)
                order = playlist.mode;
            else if (audioService != null)
                order = audioService.getPlaylistMode();
            else
                order = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return order;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION (-1), as with an empty list, is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current index are saved only when a playlist exists.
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always placed in the toolbar with the share icon, or removed when
        // showShareMenu is false.
        if (showShareMenu) {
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
        // The refresh item exists only when needRefresh is set. Keeping it in refreshMenuItem lets
        // start and stopRefreshAnimation act on it, and a refresh that started before the menu
        // existed is resumed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;
        MenuItem subItem;

        // Ensure proper shuffle menu title
        menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle radio item: off for SEQUENTIAL, on for any other mode.
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        // Ensure proper repeat menu title
        menuItem = menu.findItem(R.id.repeat_mode);
        // Checks the repeat item: single for ONE_TRACK, all for ALL_TRACKS, off otherwise.
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(itemResId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items are handled only when a playlist exists; otherwise handled stays
            // false and super receives them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is the service's now-playing text, unless it is the no-track text,
                // plus the uri for remote items. Otherwise the playlist's current item is used. An
                // empty result falls back to the theme colour's name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getTitle();
                    // Example: a now-playing title "Song" on a remote item at location L gives the
                    // listening_to text for "Song", then a space and L. An empty title leaves just
                    // L.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.location;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes the result comes
            // from super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Stop is reported as handled even when there is no service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service's playlist isSameAs the shown one; the controls use this to
     * decide whether the service's state belongs to this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid index. Each entry's group id names the action and its
        // item id carries the playlist index, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as reported by hasPhone.
            if (showRingtoneOption && hasPhone())
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the playlist
     * index. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item becomes pending and PROGRESS_DIALOG is shown, and onPrepareDialog
        // starts the fetch for it.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound actions 1–3: when settings are writable, the flow goes straight to the storage
            // permission step. Otherwise the user is first asked to open the write-settings
            // screen, and onActivityResult resumes from there.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : shareText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: builds a PLAY intent for the service carrying the index, player
            // type, playlist id, manager prefix, an optional title and a pending LOAD intent for
            // the saved playlist. The PLAY intent is wrapped in a PendingIntent and the download
            // is queued with it.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // since intents that differ only in their extras would otherwise match an
                        // existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cytavel.djsenorita.senorita.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551265_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio551265_PlaylistManager.createLoadIntent(this, "Audio551265_playlist.json");
                        playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // Prefers the bound cache service. Without it, the download is
                            // requested by starting AudioCacheService with the pending play intent
                            // as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.location, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                                downloadIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off, and the same fallback to an intent when the cache
            // service is unbound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.location);
                        } else {
                            Intent intent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                            intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling requires the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            // Groups 14 and 15 both play the item at this index.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the item the service is currently playing from this
                // list.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayingIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayingIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind: if the item is the one playing, the service also seeks to 0; for other
                // items only the stored cache progress is reset, which requires the cache service.
                // The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seek(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getLocation(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getLocation(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.location);
                        } else {
                            Intent intent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", audioItem.location);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to super; every handled group reports true.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Starts setting a track as ringtone (1), notification sound (2) or alarm (3). The action type
     * also serves as the permission request code, which is why REQUEST_WRITE_RINGTONE,
     * _NOTIFICATION and _ALARM are 1, 2 and 3. Renumbering either side breaks
     * onRequestPermissionsResult. pendingRequestCode holds the action type and pendingTrackIndex
     * the playlist index until an answer arrives.
     */
    private void ensureRingtonePermission(int actionType, int itemIndex) {
        pendingRequestCode = actionType;
        pendingTrackIndex = itemIndex;
        // Without storage permission, a rationale dialog is shown when the platform asks for one;
        // otherwise the permission is requested directly, with actionType as the request code.
        // Either way the pending fields stay set for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this listener to both buttons, so only the
                        // positive one sends the request; the negative one clears the pending
                        // action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551265.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, actionType);
            return;
        }
        // The permission is already held, so the sound is set now and the pending fields are
        // cleared.
        switch (actionType) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons, so every listener passed in must check which button
     * fired. Back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    /**
     * Request codes 1–3 are the action types passed by ensureRingtonePermission, and the track
     * comes from pendingTrackIndex. An empty grantResults array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every code, including those handed to super, so a
        // later onActivityResult cannot resume an old action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the action, then asks for confirmation. The positive button opens the system
     * write-settings screen for this package; the negative button or cancelling clears the pending
     * action.
     */
    private void requestWriteSettings(int actionType, int itemIndex) {
        pendingRequestCode = actionType;
        pendingTrackIndex = itemIndex;

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                boolean canceled = true;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        canceled = false;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                if (canceled) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.cytavel.djsenorita.senorita"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            }
        };

        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okClickListener, cancelClickListener);
    }

    private boolean canWriteSettings() {
        // Before API 23, writing settings needs no runtime grant; from API 23 on,
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Called with fetch results. Clears the task and the pending item at once, then posts to the
     * main thread to replace PROGRESS_DIALOG with TRACK_DIALOG, filled by setTrackInfo and
     * scrolled back to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_DIALOG);
                    isNewTrack(item.location);
                }
            });
        }
    }

    /**
     * False for a null location or one equal to lastBadHtml. For example, with lastBadHtml null,
     * any non-null location counts as new.
     */
    private boolean isNewTrack(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_DIALOG:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is aborted. removeDialog discards the dialog, so
                        // the next showDialog builds a new one through onCreateDialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
        // onPrepareDialog runs every time a managed dialog is shown, so the fields are refilled
        // and the fetch is started here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_DIALOG: {
                // A missing title shows the no-title text. Each optional section (artist, album,
                // year, stream info, description) shows its heading, divider and text only when
                // its string is non-empty, and is GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the info text
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, once the text has been
                            // measured and the saved offset can be reached.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case PROGRESS_DIALOG: {
                // Chooses the loader. A live stream at a new location gets a metadata fetch, while
                // a live stream at lastBadHtml, or with a null location, gets empty metadata at
                // once. Assets are read through a file descriptor, and any other item is loaded
                // from its location.
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrack(audioItem.location)) {
                            pendingTrackInfoItem = audioItem;
                            TrackInfoResolveListener trackInfoResolveListener = new TrackInfoResolveListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(trackInfoResolveListener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.location});
                            break;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        break;
                    }
                    pendingTrackInfoItem = audioItem;
                    StreamInfoListener streamInfoListener = new StreamInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoLoader streamInfoAssetTask = new AssetInfoLoader(streamInfoListener);
                        metadataTask = streamInfoAssetTask;
                        try {
                            String filename = audioItem.location;
                            String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            // Asset paths are relative to the playlist folder when there is one.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                            // dialog restored before the playlist loads uses this screen's folder.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            streamInfoAssetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A failed open clears the fetch state and posts the failure handler,
                            // so the progress dialog is not left showing.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoFailureRunnable(this, audioItem));
                        }
                        break;
                    }

                    StreamInfoLoader streamInfoTask = new StreamInfoLoader(streamInfoListener);
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.location});
                    break;
                }
                // With no pending item there is nothing to fetch, so the dialog's removal is
                // posted to the handler.
                if (handler != null)
                    handler.post(new RemoveDialogRunnable(this));
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again rather than relying on resultCode. If it is granted and
        // an action is pending, the flow continues to the storage permission step; otherwise the
        // pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * with an item, the item is not a live stream, and, for ringtones, that there is a phone. Each
     * failure shows a toast naming the reason. On success the item, folder and type go to
     * SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Callers pass only the three RingtoneManager types, so any other value ends here with the
        // exception.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Formats a share line. Example: title "T", artist "A", no album and year "Y" give "T (A, Y)",
     * and a remote item then adds a space and its location. Without a title only the location is
     * used, or an empty string if there is none. The result is always wrapped in the listening_to
     * text.
     */
    private String buildShareText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                track = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.location : title;
            } else {
                String uri = audioItem.location;
                if (uri != null && uri.length() > 0)
                    track = audioItem.location;
            }
        }
        return getString(R.string.listening_to, track);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        RecyclerView.Adapter adapter;

        if (view == null)
            return;
        int id = view.getId();
        // Play hands the playlist to the service and starts at the playlist's current index, or at
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it is playing this list; otherwise only the
            // shown cursor moves and the list is redrawn.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a
            // tap in ONE_TRACK gives ALL_TRACKS.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // PlaylistManager Animation
    private void startRefreshAnimation() {
        // If the menu does not exist yet, the request is remembered in progressWhenReady and
        // onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void updateNowPlaying() {
        // The seek bar is looked up on every call; without it nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service is absent or on another list, the controls show the idle state: the bar
        // disabled at 0, the play button, 0:00 for both times, the no-track title and a steady
        // time label.
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
            // The bar's range is the duration reported by the service, so its progress uses the
            // same unit as getPosition.
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when no title view is cached yet, or the
            // current text is null or the no-track text, so a newer now-playing text is not
            // overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }

            int position = audioService.getPosition();
            // -1 from getPosition or getDuration means unknown and is shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // Check if service is playing
            if (audioService.isPlaying()) {
                // Repeat every 1000 milliseconds
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every call. A user drag seeks the service only while it plays
        // this list, but the time label follows the drag either way.
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlayingPlaylist())
                        audioService.seek(progress);
                    setCurrentTime(formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.action.LOAD", null, this, Audio551265_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551265_playlist.json");
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.action.SAVE", null, this, Audio551265_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551265_playlist.json");
        // The manager takes the playlist from this static slot, so it is set before the service is
        // started.
        Audio551265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this list; the play button shows
        // otherwise.
        if (isPlaying && isServicePlayingPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // icon
    private void updateShuffleIcon(Playlist.PlaylistMode order) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the current drawable and switches it to the primary colour; other
            // modes restore the shuffle drawable in the secondary colour.
            switch (order) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Colored shuffle icon
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null) {
            switch (mode) {
                case OFF: {
                    imageRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the icon ends up in the
                    // primary colour, as with ONE_TRACK.
                    imageRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText mirrors the title, so it survives recreation and can be compared with the
     * no-track text.
     */
    private void setTrackTitle(String title) {
        // Always store the string in case the view is not ready
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // service maps the name to a path, and the file's existence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * TrackMetadata.empty() is compared by identity. With metadata, the song title follows the item
     * title after a blank line, e.g. "Title", line break, line break, "Song". The listener and
     * bitrate lines form the stream section. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero info.online selects the online text; current and total listeners, peak
            // listeners, maximum listeners and bitrate follow on separate lines.
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null)
            blinker.start();
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only when both the service and the new list exist. Callers assign the new list to
        // playlist first, so isEqualTo here compares against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated list keeps that list: the method returns
                    // before handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's own index is reused when it points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by location. Example: index 3 no longer matches
                    // and the item is found at 5, so the new list is set to 5; if it is not found,
                    // the new list's index is left unchanged.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfLocation(currentItem.location);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setIndex(index);
                }
                // The playback state is copied so the new list reports the same state as the
                // service.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no list, in which case the new list is handed over
            // without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean isNowPlayingRefreshEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, so setAutoStart calls that pass its value receive false.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty, so the base class's handling does not run when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the ringtone service's success and error broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts while started: a loaded or expanded list
     * replaces the shown one, a missing saved list triggers expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist = true;
            if ("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist ends false when there is no service, or when the service holds a
                // non-empty playlist other than the one shown. It is computed against the list shown before
                // the swap, so it must stay above the assignment. With no service this also keeps
                // audioService.setPlaylist from being called on null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isSamePlaylist = false;
                // The modes come from preferences before the swap, so the stored choice overrides
                // whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio551265_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.mode = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back to file with the modes just applied.
                    savePlaylistToFile();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isNowPlayingRefreshEnabled();
                    // The controls are refreshed for the new list, and the time blinks if the
                    // service is paused on it.
                    updateNowPlaying();
                    isProgressLoggingEnabled();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                    isCacheSyncEnabled();
                }
                return;
            }
            if ("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list, so one is built by expansion instead.
                expandPlaylist();
                return;
            }
            if ("com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isSamePlaylist = false;
                // Same ordering as for a loaded list: isSamePlaylist and modes are taken before the
                // expanded list replaces the current one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistOrder = getShuffleMode();
                Playlist expandedPlaylist = Audio551265_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.mode = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                // The animation stops even when the manager had no list to hand over.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the status name is parsed with valueOf,
            // which throws on an unknown name; only ERROR_EXPANDING has an effect, which is to
            // stop the animation.
            if (!"com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cytavel.djsenorita.senorita.Audio551265.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores every broadcast while the
     * service is not playing the shown list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;
            if ("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.STATE");
                intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown. Preparing shows the
                // service's title, the pause button and zero progress. Stopped resets progress and
                // blanks the title unless it is the no-track text. Playing runs a full update, and
                // Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        isNowPlayingRefreshEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isProgressLoggingEnabled();
                return;
            }
            if ("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A non-empty text is blanked when the
                // service is stopped and the title is not already the no-track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cytavel.djsenorita.senorita.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message when one is given.
                String errorMessage = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every read of the playlist and of both services goes through it.
         */
        Audio551265 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the background pass changed
            // something and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads activity state from a background thread. Nothing is checked without a playlist
            // and a bound cache service, and the result is then false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                // When the service is known, the current item is the service's only if it plays
                // this list; otherwise rows are compared with AudioItem.empty().
                if (activity.audioService != null) {
                    boolean servicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.location;
                            boolean isCurrent = audioItem.sameAs(currentItem);
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pins follow the file: a pinned entry whose file is missing, or
                                // whose storage is unusable, is unpinned. A downloaded, unpinned
                                // entry is pinned when its file is there, and reset to NONE when
                                // it is not. Example: for a pinned item with unreadable storage,
                                // the item is unpinned and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the network allows it and
                                // the item is downloadable and not live. Entries marked as playing
                                // or streaming that are not the service's current item are set to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.location);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. If the service is neither playing
                            // nor paused, the item is skipped without marking a change.
                            if (servicePlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin checks run; unchanged entries continue
                    // before changed is set.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.location;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to fit AsyncTask's Object result, which onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
