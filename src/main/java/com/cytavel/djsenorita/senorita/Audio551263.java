/*
 * Runs an audio playlist screen: it shows a Playlist in a RecyclerView through PlaylistAdapter and
 * sends play, pause, stop, previous and next requests to AudioService as started intents, while
 * reading playback state from the bound service. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop saves an expandable playlist, cancels
 * the cache sync task, unbinds and unregisters, so the two must stay paired. An expandable
 * playlist is loaded or rebuilt in the background by Audio551263_PlaylistManager, and
 * PlaylistManagerReceiver installs the result into currentPlaylist and hands it to the service.
 * Shuffle and repeat choices persist in shared preferences. Ringtone, notification and alarm
 * requests pass settings and storage permission checks before reaching SetRingtoneService, and
 * track info is fetched by background tasks behind dialogs 3 and 2.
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

/** Audio screen for "551263" */
public class Audio551263
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the rows of currentPlaylist. CacheSyncTask reaches it through its activity field to
     * redraw rows, and playTrack and the previous, next and restart actions call getAdapter on it
     * without a null check, so onCreate must set it before any of them run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it only while
     * that dialog is showing, onCreate restores it with a default of 0, and each new info result
     * resets it to 0 before dialog 2 is prepared and scrolled back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of track info dialog 2. Each is saved and restored with the instance
     * state, and onPrepareDialog hides a section's heading, divider and text when its string is
     * null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; non-null means a fetch is under
     * way. It is saved as a parcelable, and onCreate then passes a maximum age of 0 when it loads
     * an expandable playlist. Each result and failure handler here sets it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running background fetch, which is a MetadataFetchTask, AssetInfoLoader or
     * StreamInfoLoader. Cancelling dialog 3 or destroying the screen cancels it, and the result
     * handlers set it back to null.
     */
    LoadTask loadTask;
    /**
     * Last live-stream location whose status fetch reported an unreachable server or a page that
     * is not a status page. isNewHtml compares against it, so that location skips the network
     * fetch on the next request. Being volatile, a write made on any thread is visible to the
     * others.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is about to open until its OK button or a cancel clears it. It
     * is saved with the instance state, and onPrepareDialog fills the dialog only while it is
     * true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not set yet, and onCreate then fills it with the theme's accent colour. Only its
     * colour name is used, as the share text when no track text could be built.
     */
    int themeColor = -1;

    private static boolean enabled = true;
    /**
     * Background colour last applied to the control bar; it keeps its default of 0 until
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int swatchColor;
    /**
     * Ringtone action (1, 2 or 3) and row position that wait on a permission dialog, the runtime
     * permission request or the system write-settings screen. -1 in either means nothing waits,
     * and the completion and refusal paths reset both to -1.
     */
    private int pendingAction = -1;
    private int pendingIndex = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is read only on a
     * fresh launch and consumed by updatePlaylistView or by the service connection, whichever
     * first finds both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured once in onCreate; it stays -1 when no default display is returned.
     */
    private int initialRotation = -1;

    /**
     * Local receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks there keep each one registered only once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; onStart registers the receivers with it and onStop unregisters them, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and updateControls and AudioServiceReceiver compare it with the no_track string to
     * decide whether to replace or blank the title.
     */
    private String statusText;
    /**
     * Single Toast object reused by showToast, which only swaps its text, so repeated shuffle or
     * repeat toggles all show through the same toast.
     */
    private Toast toast = null;
    /**
     * Foreground colour for the play, pause, previous and next icons, the title and both time
     * texts, and for the shuffle and repeat indicators when their mode is active. applyColors
     * overwrites this starting value unless no overlay colour is given and the toolbar theme
     * attribute resolves to 0.
     */
    private int primaryColor = -536870913;
    /**
     * Colour of the shuffle and repeat indicators when inactive. applyColors makes it equal to
     * primaryColor when no toolbar theme resolves, and otherwise the toolbar colour tinted with
     * primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Playlist shown in the list. A non-expandable playlist is built in onCreate; otherwise this
     * stays null until PlaylistManagerReceiver installs a loaded or expanded list. The service
     * connection may replace it with the service's own instance when both are the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Started by cacheConnection once the cache service is bound, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the audio service connection arrives and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set from the bindService result in onStart and again on connection, cleared in onStop and on
     * disconnect, so the next onStart binds again.
     */
    private boolean cacheBound;
    /**
     * True from the bindService call until onStop, as the connection does not clear it. With
     * serviceBound it keeps onStart from binding twice while a connection is still pending, and
     * lets onStop unbind a connection that has not arrived yet.
     */
    private boolean bindPending = false;
    /**
     * Bound audio service taken from the binder's serviceReference. It survives onStop and
     * disconnects and is cleared only in onDestroy, so code tests it for null rather than relying
     * on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheHolder;
    /**
     * On connection the cache service is switched to the shared audio_cache.dat file and this
     * screen's own cache file is merged into it, and only then is CacheSyncTask started, so the
     * sync walks the records after the merge call.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio551263_cache.dat");
            // The task reads currentPlaylist, cacheService, audioService and recycler through this
            // field, so it is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551263.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and holder are cleared here; the next onStart sees cacheBound
            // false and binds again.
            cacheBound = false;
            cacheHolder = null;
        }
    };
    /**
     * These flags gate the ringtone, notification, alarm and share entries in both
     * onCreateContextMenu and onContextItemSelected; all start true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Views cached after their first lookup. onStop clears titleView and seekBar, and
     * updateControls re-finds the seek bar on every call.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding. The playlist
     * then comes from Audio551263_PlaylistManager, is saved on stop and reloaded on restart
     * instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set while the instance is retained for a configuration change; onPause sets it back to
     * false.
     */
    private boolean retainingInstance;
    /**
     * Records a showRefresh call made before the refresh menu item existed, so onCreateOptionsMenu
     * can expand the item once it does. It is saved across recreation.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Request to play track 0 once a playlist and a bound service both exist; it is cleared after
     * being acted on.
     */
    private boolean playFirstPending;

    private boolean blinkOn = false;
    // blinks the elapsed time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the time when blinkOn is true and hides it when false, then flips the
                // flag. Starting from false, the first run hides the text and each later run
                // alternates.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Main-thread handler created with the activity, used to move track info results and failure
     * toasts onto the UI thread and to defer dialog switches.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while playing. A position of -1 shows 0:00, and the task
     * reposts itself only while the service reports playing, so a pause or stop ends the polling
     * until updateControls schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it
     * here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates the up-navigation check to the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551263_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    /**
     * Wires the control bar, restores saved state, then picks a playlist source. While the manager
     * is busy the playlist is left for PlaylistManagerReceiver; an expandable playlist is
     * requested from its saved file; otherwise a fixed playlist is built from resource arrays at
     * once. Binding happens later in onStart, so audioService is still null throughout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551263_activity_title);
        // The stub is swapped for music_controls. NO_ID keeps the id declared inside the inflated
        // layout, which onToolbarSwatchReady later finds by R.id.music_controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayButtons toggles their visibility; the
        // other buttons only need the click listener.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that changes to the rows do not resize the list view
        // itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }
        // True only when a track info fetch was under way at save time; it feeds the maxAge choice
        // below.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState, including the LastBad7Html
            // spelling; a mismatched key would restore null, false or 0 without error.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved title is written back, so a fresh screen keeps the layout's text until
            // updateControls sets one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        // A recreated screen does not play the launch's track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // A manager job is still running: no new load is started here, and the playlist arrives
        // through PlaylistManagerReceiver once onStart has registered it.
        if (Audio551263_PlaylistManager.isBusyLoading(this)) {
            // Only a fresh launch recomputes expandability here; a recreated screen keeps the
            // values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio551263_track_types,
                        R.array.Audio551263_track_files);
                needRefresh = playlistExpandable;
            }
            // The refresh indicator is shown only while the job is expanding, not while it is only
            // loading.
            if (Audio551263_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio551263_track_types,
                    R.array.Audio551263_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu item so the list can be rebuilt on
                // request.
                needRefresh = true;
                // `|` binds tighter than `?:`, so this reads (showingTrackInfo ||
                // isShowingTrackInfo) ? 0 : DAY_IN_MILLIS. Zero is passed as MAX_AGE_MILLISECS when
                // track info was open or being fetched. Otherwise a saved file up to one day old
                // is accepted: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = showingTrackInfo | isShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the list
                // and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable tracks are built synchronously from four parallel resource arrays
                // with the stored shuffle and repeat modes. The key, AUTOMATIC source type and
                // class-name id are the same ones expandPlaylist sets.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio551263/playlist_993708_245788_551263";
                builder = builder.withResources(
                        this,
                        R.array.Audio551263_track_files,
                        R.array.Audio551263_track_titles,
                        R.array.Audio551263_track_descriptions,
                        R.array.Audio551263_track_types);
                builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                builder.mode = getPlaylistMode();
                builder.repeat = getRepeatMode();
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                // Creates the adapter. Its auto-play step is skipped because no service is bound
                // yet, so a launch track waits for onServiceConnected.
                updatePlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Rotation is recorded only when a default display is returned; otherwise initialRotation
        // stays -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyColors take its colours from the toolbar theme; onToolbarSwatchReady later
        // repaints with the overlay colour it receives.
        applyColors(-1);
    }

    /**
     * Computes primaryColor and secondaryColor and paints the control views with them. theme == -1
     * derives the primary colour as the contrast of the toolbar theme colour; any other value
     * becomes the primary colour directly. Views are looked up by id on each call instead of using
     * the cached fields.
     */
    private void applyColors(final int theme) {
        if (theme == -1) {
            int resid = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveColor(this, resid));
            }
        } else {
            primaryColor = theme;
        }
        // Without a resolved toolbar theme the indicators share the primary colour; with one,
        // secondary becomes the toolbar colour tinted by primary.
        secondaryColor = primaryColor;
        int resid = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            int baseColor = ThemeUtils.resolveColor(this, resid);
            secondaryColor = ThemeUtils.tint(baseColor, primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels' colour with the filter colour.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // The indicators start in secondaryColor; updateShuffleIndicator and
            // updateRepeatIndicator switch them to primaryColor for active modes.
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar background as it was. The overlay is passed on
     * regardless, and an overlay of -1 makes applyColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int overlay) {
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(overlay);
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, then syncs the
     * controls. onStop undoes each step, so anything added here needs a matching teardown there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Prevents a second bind when onStart runs again before the first connection has arrived.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action carries PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it
            // is not running.
            final Intent serviceIntent = new Intent("com.cytavel.djsenorita.senorita.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the bind cannot be made, leaving cacheBound false so
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED");
            filter.addAction("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytavel.djsenorita.senorita.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // SetRingtoneService reports success and errors through these two actions.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Covers every manager result the receiver handles: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // audioService is cleared only in onDestroy, so after a stop and restart this reads the
        // earlier service reference until the new connection calls updateControls again; with no
        // service at all the controls are reset to their idle state.
        updateControls();
    }

    /**
     * Only expandable playlists react. An EXPANDED status runs a fresh expansion, a SAVED status
     * reloads the file if it is at most one day old, and any other status leaves the current list
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus status = Audio551263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        super.onPause();
        // Stores the list scroll position and playback state while the screen is still intact.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving, so a second save of the same
        // file is not queued.
        if (playlistExpandable && !Audio551263_PlaylistManager.isBusySaving(this)) {
            savePlaylistFile();
        }
        // cancel(true) asks the task to stop; its loops also test isCancelled between items, and a
        // cancelled task does not redraw the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending counts too: bindService was already called, so the connection is released
        // even if it never arrived.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Receivers stay unregistered while stopped, so playback broadcasts sent meanwhile are not
        // received; the updateControls call in the next onStart reads the service state again
        // instead.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes the next updateControls rewrite the title from the service, and
        // clearing seekBar forces a fresh lookup.
        titleView = null;
        seekBar = null;
        // Collapses the refresh item and drops any refresh request still waiting for the menu.
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // Stops any track info fetch before the activity goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        // The only place audioService is cleared; onStop keeps it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        // GettingTrackInfo is stored only while a fetch is under way; its presence makes onCreate
        // treat track info as open.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 is showing with a view; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio551263_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it as Audio551263_playlist.json. A target playlist carrying the key, modes and id is placed
     * in the manager's static slot before the service is started, and the refresh item stays
     * expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio551263_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio551263/playlist_993708_245788_551263";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.mode = getPlaylistMode();
        builder.repeat = getRepeatMode();
        builder.id = getClass().getName();
        // Built without the resource arrays; those travel in the intent as resource ids for the
        // manager to read.
        Playlist target = builder.build();
        Audio551263_PlaylistManager.setCurrentPlaylist(target);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551263_track_files);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551263_track_titles);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551263_track_descriptions);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551263_track_types);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551263_playlist.json");
        // The result is saved under the same file name that loadPlaylistFile reads.
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Shows currentPlaylist, scrolls to the saved row, then honours a pending auto-play request.
     * The adapter is created once and afterwards only receives the new playlist, so its row layout
     * and listeners persist.
     */
    private void updatePlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio551263);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // listIndex lives in getPreferences, this activity's own file, which savePosition writes;
        // the shuffle and repeat modes live in the separate file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int itemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
        // Auto-play requests stay pending while the service is not bound. Once it is, they are
        // consumed whether or not playback starts. Playback starts only when the service is
        // stopped, or paused on another playlist.
        if (currentPlaylist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 while the service is paused on this same
            // playlist, nothing plays and autoPlayTrack becomes -1, so the paused track is left
            // alone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so playFirstPending is left as it is.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX set to position. The adapter lookup confirms the row has an item; with no item
     * or no service nothing is sent, though the cursor has already moved.
     */
    private void playTrack(final int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // trackIndex and autoStart are reset on each hand-over, as in every other place here
            // that sets the service's playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateControls to rewrite the title for the new track.
            titleView = null;
            // serviceBound can be false while audioService is still set, after a disconnect or a
            // stop, so the play intent is also used to bind again.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cytavel.djsenorita.senorita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, updates the indicator and
     * stores the mode name with commit, which writes before returning. A null or empty message
     * shows no toast: menu selections pass null, the indicator button passes text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeat = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the shown playlist and the service's playlist, then stores it. SHUFFLE
     * reshuffles currentPlaylist on each call; the service's list is reshuffled only when
     * currentPlaylist is null or servicePlaylist.matches(currentPlaylist) is false.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
        if (currentPlaylist != null) {
            currentPlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (currentPlaylist != null ? !servicePlaylist.matches(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Enum.valueOf throws for an unknown stored name and does not return null, so the fallback
     * chain below runs only when getPrefs returns null. A missing key yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (currentPlaylist != null) {
                repeat = currentPlaylist.repeat;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same shape as getRepeatMode: a missing key yields SEQUENTIAL, and the fallback chain runs
     * only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.mode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Example: with the first row cut off and rows 1 to 6 fully visible, listIndex becomes 1; with
     * no fully visible row, as in an empty list, NO_POSITION is stored as 0. Player state and
     * current index are stored alongside when a playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pins the share item with its icon or removes it, then keeps or removes the refresh item. A
     * refresh requested before the menu existed (refreshPending) is expanded now that refreshItem
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry, and any mode other than
     * SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                int itemId = ((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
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
                MenuItem menuItem = repeatSubMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only reports that there is no current track; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updatePlaylistView can return to it after
                // the rebuild.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The text is chosen in three tiers: the service's title plus the stream location
                // when a track is loaded, then the shown playlist's current item, then the theme
                // colour name. Example: service title T on a remote item at location L gives the
                // listening_to text for T, then a space and L.
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getTitle();
                    // A title equal to the no_track placeholder counts as no title.
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentAudio = audioService.getCurrentItem();
                    if (currentAudio != null && currentAudio.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentAudio.location;
                    }
                } else if (currentPlaylist != null && currentPlaylist.currentIndex() != -1) {
                    listeningText = getListeningText(currentPlaylist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Repeat changes need a playlist; without one they are left unhandled and reach the
            // base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shuffle entries do not set handled, so the base class also receives them after the
            // mode is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop uses the service's own stop action; handled is set even when there is no
                // service.
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service exists and its playlist isSameAs the shown one. Controls, seeking and
     * AudioServiceReceiver use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null
            && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds no entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio; hasCellular also answers true when no TelephonyManager is
        // returned.
        if (canSetRingtone && hasCellular()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row from the item id and dispatches on the group id. Listed groups return true
     * even when a guard skipped their action, while unknown groups and item id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
            case 1:  // ringtone
                if (canSetRingtone) {
                    // With the grant the storage check follows in startWriteAction; without it a
                    // dialog explains and opens the system settings screen, which returns through
                    // onActivityResult with code 50.
                    if (canWriteSettings()) {
                        startWriteAction(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:  // notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        startWriteAction(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:  // alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        startWriteAction(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:  // share
                if (canShare) {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // getListeningText wraps its text in the listening_to string, so the
                            // colour name is used only when that result is empty.
                            String theText = getListeningText(audioItem);
                            if (theText.length() == 0) {
                                theText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, theText);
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
            case 6:  // show track info dialog
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // trackInfoItem is set before showDialog because onPrepareDialog for
                        // dialog 3 reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:  // download and play
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams cannot be downloaded and are skipped.
                        final boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            // Each PendingIntent gets a new request code from IdGenerator;
                            // PendingIntents whose intents differ only in extras and share a
                            // request code resolve to one instance, which would keep the first
                            // request's extras.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentList = currentPlaylist;
                            final String autoPlayTitle = audioItem.title;
                            // The play intent names the track by index and playlist id and carries
                            // a pending LOAD intent for the saved playlist file.
                            final Intent playIntent = new Intent("com.cytavel.djsenorita.senorita.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio551263_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.TITLE", autoPlayTitle);
                            }
                            final Intent loadIntent = Audio551263_PlaylistManager.createLoadIntent(this,
                                    "Audio551263_playlist.json");
                            playIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same download goes through a DOWNLOAD intent with the play
                                // intent as AUTOPLAY_INTENT.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.location,
                                        false, true, pendingPlayIntent);
                                } else {
                                    final Intent serviceIntent = new Intent(
                                            "com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI",
                                            audioItem.location);
                                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Without a pending play intent only an error toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only, with the same downloadable and live-stream checks as above and
            // AUTOPLAY false when sent as an intent.
            case 12:  // download
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        final boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.location);
                            } else {
                                final Intent serviceIntent = new Intent(
                                        "com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI",
                                        audioItem.location);
                                serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case 13:  // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (currentPlaylist != null && cacheService != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            case 14:  // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // pause
                // Pause and stop apply only when this row is the track the service is playing from
                // this playlist; otherwise the selection does nothing.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isPlayingIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:  // stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isPlayingIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:  // start from beginning
                // Resets saved progress to 0. A playing row also seeks the service to 0; any other
                // row only resets cache progress, which needs a bound cache service. Example: a
                // non-playing row with no cache service changes nothing and the rows are not
                // redrawn.
                if (audioService != null && currentPlaylist != null) {
                    boolean progressChanged = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isPlayingIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seek(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getLocation(position), 0);
                        }
                        progressChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getLocation(position), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:  // delete download
                if (currentPlaylist != null) {
                    // Removes the cached file directly when the cache service is bound, otherwise
                    // through a DELETE intent.
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.location);
                        } else {
                            final Intent serviceIntent = new Intent(
                                    "com.cytavel.djsenorita.senorita.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI",
                                    audioItem.location);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // action 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void startWriteAction(final int action, final int position) {
        // The pending values are stored first so the rationale dialog or
        // onRequestPermissionsResult can finish the action later. Without storage permission the
        // request code is the action itself (1, 2 or 3), which onRequestPermissionsResult maps
        // back.
        pendingAction = action;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingAction still equals action here, so this request code
                                    // matches the direct request below.
                                    ActivityCompat.requestPermissions(Audio551263.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingAction);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingAction = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingAction = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
            return;
        }
        // Action 3 (alarm) maps to ringtone type 4, while actions 1 and 2 keep their number.
        // Example: startWriteAction(3, 5) with storage granted calls setAsSound(5, 4).
        switch (action) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        // Reset after running so a later onActivityResult cannot repeat the action.
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * OK and cancel share clickListener, which tells them apart by the button constant; a back
     * press or outside tap reaches cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1, 2 and 3 are the ringtone actions from startWriteAction, and the row comes from
     * pendingIndex. An empty grantResults array, which the platform delivers for an interrupted
     * request, counts as denied. The pending values are cleared for every code, including ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the pending action if the permission was granted there.
     */
    private void requestSettingsPermission(final int action, final int position) {
        pendingAction = action;
        pendingIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cytavel.djsenorita.senorita"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingAction = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingAction = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Below Android M there is no runtime grant for this, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Turns a live-stream metadata result into dialog 2. Task and item are cleared at once, but
     * the dialog work is posted to the handler so it runs on the main thread whichever thread
     * delivered the result. Null metadata, or the TrackMetadata.empty() instance, leaves only the
     * item title.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // Example: item title "Radio" with song title "Song" becomes "Radio", two
                        // line separators, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineBreak
                                + lineBreak + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Any non-zero online value counts as online. The block has five lines:
                        // online state, current and total listeners, peak, maximum and bitrate.
                        int statusId = metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackShoutcast = getString(statusId) + lineBreak
                            + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners) + lineBreak
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Streams have no artist, album or year here, so those sections are hidden;
                    // the item description fills the last section.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.location);
                }
            });
        }
    }

    /**
     * True when the location is non-null and differs from the last failed location. Example: with
     * lastBadHtml null any non-null location is new; after a failure on L, L is not new until
     * another failure replaces it.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: 3 is the indeterminate progress shown while info loads, 2
     * the track info view. Their contents are filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:  // progress while getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes dialog 3 so the next request
                // builds and prepares a fresh one; nothing happens if the fetch has already
                // finished.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:  // track info
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // OK and cancel both clear showingTrackInfo, so the next save records
                            // the dialog as closed.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 3 this starts the fetch that fits trackInfoItem; for dialog 2 it copies the track
     * strings into the view.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams go through MetadataFetchTask unless their location failed
                    // before; then dialog 2 opens at once with the title and location and no
                    // fetch.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.location)) {
                            trackInfoItem = item;
                            final MetadataFetchTask.ResolveListener listener = new MetadataFetchTask.ResolveListener() {
                                @Override
                                public void onResolved(final TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onStatus(final String location, final int status) {
                                    // Only an unreachable server or a page that is no status page
                                    // records the location. Other statuses are ignored.
                                    if ((status == MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE) || (status == MetadataFetchTask.STATUS_UNREACHABLE)) {
                                        lastBadHtml = location;
                                    }
                                }
                            };
                            // Kept in loadTask so cancelling the progress dialog can stop it.
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            loadTask = task;
                            task.execute(new String[] { item.location });
                        } else {
                            // Posting defers the switch from dialog 3 to dialog 2 until this
                            // prepare call has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    loadTask = null;
                                    trackInfoItem = null;
                                    trackInfoScrollY = 0;
                                    trackTitle = item.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = item.location;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        // Ends the live-stream case; the code below handles files and assets.
                        return;
                    } else {
                        trackInfoItem = item;
                        // Shared by both file loaders: the result opens dialog 2 with artist,
                        // album and year when available and the location as description.
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                removeDialog(3);
                                loadTask = null;
                                trackInfoItem = null;
                                trackTitle = item.title;
                                // A null trackInfo leaves artist, album and year empty, never
                                // null. The shoutcast section is always empty.
                                if (trackInfo != null) {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                } else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }
                                trackShoutcast = "";
                                trackDescription = item.location;
                                showingTrackInfo = true;
                                trackInfoScrollY = 0;
                                showDialog(2);
                            }
                        };
                        // Assets are read from the app's asset folder through an opened file
                        // descriptor; other items are read by location.
                        if (item.isAsset()) {
                            final AssetInfoLoader task = new AssetInfoLoader(listener);
                            loadTask = task;
                            try {
                                String assetPath = item.location;
                                // Asset paths are relative to the playlist folder when one is set,
                                // so folder "audio" and "a.mp3" open "audio/a.mp3". A dialog restored
                                // before the playlist loads uses this screen's folder.
                                String folder = currentPlaylist != null ? currentPlaylist.folder
                                        : getClass().getSimpleName();
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Dialog 3 is removed first.
                                            Toast.makeText(Audio551263.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoLoader task = new StreamInfoLoader(listener);
                            loadTask = task;
                            task.execute(new String[]{ item.location });
                        }
                    }
                } else if (handler != null) {
                    // No item to fetch, for example when the screen was restored without one: the
                    // progress closes and the failure is reported.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // Dialog 3 is removed first.
                            Toast.makeText(Audio551263.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case 2:
                // Preparing dialog 2 is skipped when it is not meant to be showing or has no view
                // yet.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text toggle as one section, with an empty string treated
                // like null; showTrackInfo sets the artist to "", so streams hide this section.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same rule for the album; a null or empty album from the loaders hides it.
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same rule for the year.
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Only showTrackInfo with real metadata fills this section; file and asset results
                // set it to "".
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the item description for streams and the item location for
                // files, assets and known failed streams.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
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
                break;
            default:
                break;
        }
    }

    /**
     * Code 50 returns from the write-settings screen. With the grant the action resumes through
     * startWriteAction, which then handles storage permission; without it the pending request is
     * dropped. Every code also reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingIndex != -1) {
                    startWriteAction(pendingAction, pendingIndex);
                }
            } else {
                pendingAction = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasCellular() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ringtoneType 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsSound(final int itemPosition, final int ringtoneType) {
        // Checks mounted external storage, a playlist and a valid index in that order, each with
        // its own toast. Live streams are refused for every type; otherwise SetRingtoneService
        // receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                final AudioItem audioItem = currentPlaylist.isValidIndex(itemPosition) ? currentPlaylist.getItem(itemPosition) : null;
                if (audioItem != null) {
                    final boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs a phone radio; notification and alarm sounds are allowed
                    // without one.
                    if (!hasCellular() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    serviceIntent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the types used with setAsSound; any other value throws, and the callers here pass only
     * 1, 2 or 4.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Adds album, artist and year, when present, in parentheses after the title, separated by
     * commas, and appends the location for remote items. Example: title T, album A, no artist,
     * year Y on a local item gives "T (A, Y)"; with no title the location alone is used. The
     * result is passed through the listening_to format even when empty.
     */
    private String getListeningText(final AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioAlbum = item.album;
                String audioArtist = item.artist;
                String audioYear = item.year;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += audioAlbum;
                        if (hasArtist) {
                            audioTitle += ", " + audioArtist;
                        }
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (hasYear) {
                        audioTitle += audioYear;
                    }
                    audioTitle += ")";
                }
                if (item.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += item.location;
                }
                listeningText = audioTitle;
            } else {
                String audioUri = item.location;
                if (audioUri != null && audioUri.length() > 0) {
                    listeningText = item.location;
                }
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.currentIndex() : 0);
                intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service is playing this list, previous and next go through it; otherwise
            // only the playlist cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // state.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
            return;
        }
        // shown once the options menu has been created
        refreshPending = true;
    }

    /**
     * The pending flag is cleared in both cases, so a request made before the menu existed is
     * dropped too.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Resyncs seek bar, times, title and play buttons with the service. The full update runs only
     * when the service is playing this playlist; otherwise the controls go to 0:00 and the
     * no_track title, blinking stops and rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // The seek bar range is the track duration, so progress values are positions in
                // the units the service reports.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced when the view was dropped (onStop, playTrack), nothing was
                // set yet, or the placeholder is showing; otherwise a title set by a broadcast is
                // kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                int position = audioService.getPosition();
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
                // Starts the once-per-second polling, which stops itself when playback is no
                // longer playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each call. A drag seeks only while this playlist is
            // still the service's, but the time text follows it whenever a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seek(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar bar) {
                }
            });
            setPlayButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load Audio551263_playlist.json subject to maxAge;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylistFile(final long maxAge) {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.LOAD", null,
                this, Audio551263_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551263_playlist.json");
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, so the list
     * is in place before the manager starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.action.SAVE", null,
                this, Audio551263_PlaylistManager.class);
        intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551263_playlist.json");
        Audio551263_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * When both buttons exist exactly one is visible; pause shows only when playing is true and
     * the service is playing this playlist. Example: the service playing another list with playing
     * true still shows play.
     */
    private void setPlayButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolours the button with primaryColor and keeps its current drawable; every
     * other mode sets the shuffle drawable with secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon while ALL_TRACKS and OFF use the plain repeat
     * icon. Active modes end up in primaryColor, OFF and any other value in secondaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the shared toast on first use and then only changes its text; null or empty messages
     * are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up on first use; a missing view leaves the text unset.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; this view is also the one the blink toggles.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the title survives in saved state even when
     * the view is missing.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Leaves the time visible after stopping, since the blink could stop while it is hidden.
     * Nothing happens before the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time text, looking the seek bar up again after onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist playlist) {
        // With no service playlist the new list is handed over unchanged. When the service holds a
        // list that is neither equal to currentPlaylist nor isSameAs the new one, the method
        // returns without handing anything over.
        if (audioService != null && playlist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // An equal list needs no index transfer. Otherwise the service's index is kept if
                // its item still matches the service's current item, or that item is searched in
                // the new list by item, then by location. Example: service index -1 playing an
                // item at location L, found by location at row 7, sets the new index to 7.
                if (!serviceList.isEqualTo(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    int index = serviceList.currentIndex();
                    if (index == -1 || !AudioItem.sameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = playlist.indexOf(playerItem);
                            if (index == -1) {
                                index = playlist.indexOfLocation(playerItem.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reconciles cache records with the shown playlist on a background thread and returns whether
     * any record changed; onPostExecute then redraws the rows unless cancelled. The task reads
     * activity fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio551263 activity;

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the rows as they
         * are.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean isChanged = false;
            final Playlist localList = activity.currentPlaylist;
            if (localList != null && activity.cacheService != null) {
                // With caching disabled (keepCached false) every existence check below is false,
                // so pinned entries lose their pin and downloaded ones are reset to NONE.
                boolean keepCached = NetworkState.canUseCache();
                boolean syncOnMobile = NetworkState.canDownload();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist, samePlaylist alone rules out the current-track
                    // branches below.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.location;
                        final boolean isCurrent = item.sameAs(currentItem);
                        if (activity.cacheService.isRegistered(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned entry whose file is gone loses the pin. An unpinned
                            // DOWNLOADED entry is pinned when its file exists and reset to NONE
                            // otherwise, and either outcome counts as a change.
                            if (cacheItem.pinned) {
                                boolean exists = keepCached && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.path))).exists();
                                if (!exists) {
                                    activity.cacheService.setPinned(uri, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = keepCached && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.path))).exists();
                                if (exists) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when NetworkState.canDownload
                            // allows it and the item is downloadable and not a live stream.
                            if (syncOnMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.location);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any row other than the
                                // service's current track becomes STOPPED.
                                if (!samePlaylist || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }
                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused; a stopped service leaves the record as it
                        // is. This runs whether or not the item was registered.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                isChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download checks run; playback marks are
                    // left untouched.
                    int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.location;
                        if (activity.cacheService.isRegistered(uri)) {
                            boolean exists;
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                exists = keepCached && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.path))).exists();
                                if (!exists) {
                                    activity.cacheService.setPinned(uri, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                exists = keepCached && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.path))).exists();
                                if (exists) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask result; onPostExecute unboxes it.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists from the manager. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, sync it with the service and show it; LOADED also saves it
     * again and refreshes the controls, while EXPANDED collapses the refresh item. NOT_LOADED
     * falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service had no
                // playlist or held the old one, in which case the service gets the new list below.
                boolean isSameAsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist newList = Audio551263_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    currentPlaylist = newList;
                    currentPlaylist.repeat = repeat;
                    currentPlaylist.mode = mode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    if (isSameAsCurrent) {
                        // audioService is non-null here because isSameAsCurrent requires it.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();
                    // A service paused on this list restarts the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not succeed falls back to rebuilding from the resource arrays.
                expandPlaylist();
            } else if ("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist newList = Audio551263_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    currentPlaylist = newList;
                    currentPlaylist.repeat = repeat;
                    currentPlaylist.mode = mode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameAsCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefresh();
            } else if ("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, as valueOf throws otherwise.
                // Only ERROR_EXPANDING changes the screen, by collapsing the refresh item.
                final String statusText = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.STATE");
                intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact state name sent in the STATE extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets progress and buttons; a real title is blanked while the
                        // placeholder is left in place.
                        resetProgress();
                        setPlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        setPlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing runs the full update, which also restarts the position polling.
                        updateControls();
                        setPlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their per-row display follows
                // playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the placeholder. Real text arriving while the service is
                // stopped and a real title is showing blanks the title instead.
                String nowPlayingText = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cytavel.djsenorita.senorita.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                final String error = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * On connection the controls are synced and the playlist is reconciled: a service with no
     * tracks receives ours, and a service already holding this playlist lends its instance, which
     * replaces currentPlaylist and the adapter's list so both share one index and state. A pending
     * launch track or first-track request then plays, without the stopped-or-paused check that
     * updatePlaylistView applies.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist loadedList = audioService.getPlaylist();
                if (loadedList == null || loadedList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSameAs(loadedList)) {
                    currentPlaylist = loadedList;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedList);
                    }
                }
                // Example: launched with AutoPlayTrack 3 on a non-expandable playlist, onCreate
                // builds the list and this connection calls playTrack(3) and clears the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are drawn from the stored modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // audioService is kept and only the bound flag changes, so playTrack binds again on
            // its next use.
            serviceBound = false;
        }
    };
}
