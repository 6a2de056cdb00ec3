/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService through intents and direct calls. The playlist
 * is either built at once from four resource arrays or, when expandable, loaded from or expanded
 * into Audio551268_playlist.json by Audio551268_PlaylistManager. That manager hands playlists over
 * through its static current-playlist slot and reports back by local broadcast. onStart binds the
 * audio and cache services and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters. The playlist, audioService and audioCacheService fields are shared by every
 * handler. Long-pressing a row offers track info (a progress dialog, then an info dialog) and
 * setting the track as a ringtone, notification or alarm after a write-settings and storage
 * permission chain.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavel.djsenorita.senorita.AndromoActivity.ActivityHelper;
import com.cytavel.djsenorita.senorita.AudioService.PlaybackState;
import com.cytavel.djsenorita.senorita.CacheItem.CacheState;
import com.cytavel.djsenorita.senorita.Playlist.PlaylistSourceType;
import com.cytavel.djsenorita.senorita.Playlist.AdvanceMode;
import com.cytavel.djsenorita.senorita.Playlist.PlaylistBuilder;
import com.cytavel.djsenorita.senorita.Playlist.PlaylistMode;
import com.cytavel.djsenorita.senorita.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every media button and the PlaylistAdapter's item-click
 * and context-menu listener, so a row's adapter position arrives here as a playlist index.
 */
public class Audio551268 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	// *** Status check - AndromoActivity subclass method ***

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared static ActivityHelper, keyed
		// by the string passed here.
		return activityHelper.isReachable(this, "material");
	}

	// *** End status check ***

	// *** Activity state methods ***

    private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Returns an array of Strings of fully-qualified parent
	 * activity class names, from the root to the immediate
	 * parent.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
	    // The base class reads the parent chain from this string-array resource, ordered from the
	    // root to the immediate parent.
	    return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the title to use in analytics.
	 */
	@Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio551268_activity_title);
    }

	/**
	 * Returns the activity type to use in analytics.
	 */
	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	/**
	 * Sets the content view.
	 */
	@Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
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

    // *** End activity state methods ***

	// *** Activity event handlers ***

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager is fetched here because onStart registers all three receivers through it and
		// onStop unregisters them, and onStart always runs after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio551268_activity_title);

		// load media controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// 0xffffffff is the int -1, which is View.NO_ID, so the inflated controls keep the id
			// set by the root of the music_controls layout instead of being given a new one.
			stub.setInflatedId(0xffffffff);

			View mediaControls = stub.inflate();

			if (mediaControls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

        // set listeners

        if (this.playButton == null)
		    this.playButton = (ImageButton) this.findViewById(R.id.play);

        // Play and pause are cached in fields because setPlayButtonsVisible keeps switching
        // between them; the other four buttons are only wired here and looked up again where their
        // look is changed.
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
		    this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        // Every control routes to onClick(View), which dispatches on the view id, so a button
        // missing from the layout is just left without a listener.
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // set listeners

        button = (ImageButton) this.findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // set listeners

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // set listeners

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // set up the list

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in playTrack, onClick and the
        // receivers, so the audio_main layout must provide R.id.recycler.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 means no accent colour index has been chosen yet; the index is later turned into a
		// colour name for the share text fallback.
		if (this.themeIndex == -1)
		{
			this.themeIndex = ThemeColors.getAccentColor(this);
		}

		// true while restoring a shown or pending track info dialog
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;

			// lastBadHtml holds the last live-stream location whose metadata fetch reported no
			// status page or an unreachable server; keeping it across recreation stops the track
			// info dialog from fetching that location again.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.gettingTrackItem != null)
			{
				// A fetch that was running when state was saved counts as pending, which below
				// keeps the one-day age limit off the playlist load.
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The info dialog's scroll position defaults to 0 when the key was not saved, which
			// happens whenever the dialog was not showing.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null)
			{
				// The saved status text is pushed back into the title view so the title survives a
				// rotation before the service reconnects.
				this.setTrackTitle(this.statusText);
			}

			// startProgressWhenReady is set when the refresh spinner was requested before the menu
			// existed; onCreateOptionsMenu starts the spinner when it sees it.
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			// The restored flag is overwritten below when the manager is idle, so it only stands
			// while a load or expand from an earlier instance is running.
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

        Intent intent = this.getIntent();

		// Extras are read only on a fresh launch, so a recreated screen keeps the field's -1 and
		// does not auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no auto-play, as on a recreated screen. The index is consumed once, by
			// updateAdapter or by the service connection, whichever has both a playlist and a
			// bound service first.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

        // Cleared on every create; while true, updateAdapter or the service connection plays track
        // 0 once both a playlist and a bound service are present.
        this.pendingAutoStart = false;

		// When no load or expand is running, this instance decides how to get its playlist;
		// otherwise it waits for the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
		if (!Audio551268_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist.isExpandable decides from the track type and file arrays; an expandable
			// playlist is never built here but fetched through the manager service.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551268_track_types, R.array.Audio551268_track_files);

			if (this.playlistExpandable)
			{
				// refreshNeeded keeps the refresh item in the options menu; for a non-expandable
				// playlist onCreateOptionsMenu removes it.
				this.refreshNeeded = true;

				long maxAgeMilliSecs = 0L;

				if (!this.showingTrackInfo && !trackInfoPending)
				{
					// A fresh launch with no track info pending passes DateUtils.DAY_IN_MILLIS, 86
					// 400 000 ms, as the maximum age of the saved file; restoring a track info
					// dialog passes 0 instead.
					maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
				}

				// The result arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
				// latter making the receiver expand the playlist from the resource arrays.
				this.startPlaylistLoad(maxAgeMilliSecs);
			}
			else
			{
				// The synchronous path: the playlist is filled from the files, titles,
				// descriptions and types arrays and given the same key, source type and id that
				// expandPlaylist uses.
				PlaylistBuilder builder = new PlaylistBuilder(this);

				builder.key = "Audio551268/playlist_993708_245788_551268";

				builder = builder.withResources(this, R.array.Audio551268_track_files, R.array.Audio551268_track_titles,
						R.array.Audio551268_track_descriptions, R.array.Audio551268_track_types);

				builder.sourceType = PlaylistSourceType.AUTOMATIC;
				// Shuffle and repeat come from the preferences written by setShuffleMode and
				// setRepeatMode, so the user's choice survives restarts.
				builder.mode = this.getShuffleMode();
				builder.repeat = this.getRepeatMode();
				// The id is this activity's fully-qualified class name; context group 11 sends it
				// to the service as PLAYLIST_ID.
				builder.id = this.getClass().getName();

				this.playlist = builder.build();

				// audioService is still null on this fresh instance, since binding starts in
				// onStart, so here updateAdapter only attaches the list and restores the scroll
				// position.
				this.updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551268_track_types, R.array.Audio551268_track_files);
				// Only a fresh launch recomputes these; a restored bundle already carried both
				// flags.
				this.refreshNeeded = this.playlistExpandable;
			}

			if (Audio551268_PlaylistManager.isExpanding(this))
			{
				// The spinner runs only while expanding; PLAYLIST_EXPANDED or an ERROR_EXPANDING
				// status stops it.
				this.startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null)
        {
            this.displayRotation = d.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the tint from the toolbar theme.
        this.applyThemeColors(0xffffffff);
	}

	/**
	 * Applies colors to UI elements based on theme color.
	 */
	private void applyThemeColors(int themeColor)
	{
		// -1 (0xffffffff) is the signal to derive the tint: primaryTint becomes the contrast
		// colour of the toolbar theme's colour. Any other value is used as the tint directly, so
		// an opaque white argument is treated as the signal too.
		if (themeColor == 0xffffffff)
		{
			int toolbarThemeRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (toolbarThemeRes != 0)
			{
				// If the toolbar theme attribute does not resolve (0), primaryTint keeps its
				// previous value, at first the field initialiser.
				primaryTint = ThemeUtils.contrastColor(ThemeUtils.resolveColor(this, toolbarThemeRes));
			}
		}
		else
		{
			primaryTint = themeColor;
		}

		// Shuffle and repeat use secondaryTint for their off state; it starts equal to primaryTint
		// and is blended with the toolbar colour through ThemeUtils.tint when the attribute
		// resolves.
		secondaryTint = primaryTint;

		int toolbarThemeRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (toolbarThemeRes != 0)
		{
			secondaryTint = ThemeUtils.tint(ThemeUtils.resolveColor(this, toolbarThemeRes), primaryTint);
		}

		// Views are looked up on every call because this runs both from onCreate and again from
		// onToolbarSwatchReady; each missing view is skipped.
		ImageView playButton = (ImageView) this.findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryTint);
		}

		// The trackTitle variable is reused for the time labels, which get the same primary tint
		// as the title.
		trackTitle = (TextView) this.findViewById(R.id.time_current);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryTint);
		}

		ImageView prevButton = (ImageView) this.findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) this.findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		trackTitle = (TextView) this.findViewById(R.id.time_total);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryTint);
		}
	}

	// Begin support for custom window background color

	private int swatchColor;

	/**
	 * Applies the toolbar swatch color to the media controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColorId)
	{
		// -1 means no swatch, leaving the background as it was; the tints are reapplied either
		// way.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout headLayout = (LinearLayout) this.findViewById(R.id.music_controls);

			if (headLayout != null)
			{
				headLayout.setBackgroundColor(this.swatchColor);
			}
		}

		// contentColorId is passed on as a colour, so a value of -1 again makes applyThemeColors
		// derive the tint from the theme.
		this.applyThemeColors(contentColorId);
	}

	// End support for custom window background color

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
protected void onStart()
	{
		super.onStart();

		// The player type is read again on each start so a change made in preferences elsewhere is
		// picked up.
		this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first is still pending; both flags
        // are cleared in onStop.
        if (!this.serviceBound && !this.serviceBinding)
		{
            this.serviceBinding = true;

			// The START action intent with BIND_AUTO_CREATE creates the service if needed;
			// onServiceConnected then exchanges playlists with it.
			Intent serviceIntent = new Intent("com.cytavel.djsenorita.senorita.audio.action.START",
					null, this, AudioService.class);

			serviceIntent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);

			this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound)
		{
			// The flag comes from bindService's return, so a failed bind leaves it false and the
			// next onStart tries again; onServiceConnected also sets it.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls it
		// after unregistering, so none is registered twice.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();

			// These five player broadcasts go to AudioServiceReceiver, which drops all of them
			// unless the service is playing this screen's playlist.
			intentFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();

			// The playlist manager actions carry this screen's own prefix, so broadcasts meant for
			// other screens' managers do not reach this receiver.
			intentFilter.addAction("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// The controls are drawn from whatever service reference is held now; onServiceConnected
		// refreshes them again once binding completes.
		this.refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return from the stopped state, an EXPANDED status starts a new expand and a SAVED
		// status reloads the file with a one-day age limit; other states leave the playlist as it
		// is.
		if (this.playlistExpandable)
		{
			AdsHelper.refresh();

			PlaylistStatus status = Audio551268_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;

				this.startPlaylistLoad(maxAgeMilliSecs);
			}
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
	protected void onPause()
	{
		super.onPause();
		
		// savePrefs stores the scroll position, playlist state and current index each time the
		// screen leaves the foreground, before onStop can discard anything.
		this.savePrefs();

		// retainingInstance is true only from onRetainCustomNonConfigurationInstance, which runs
		// during a configuration change, until the next pause.
		retainingInstance = false;
	}

    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdsHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is written to JSON on every stop unless the manager is already saving or
		// expanding, so a second save is not queued behind one in progress.
		if (this.playlistExpandable && !Audio551268_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		// The sync task checks isCancelled before each track, so cancelling stops it between
		// tracks; it must not run on once the cache service is unbound below.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

        // A bind still in progress is undone too, because bindService already registered the
        // connection. The audioService reference itself is kept until onDestroy.
        if (this.serviceBound || this.serviceBinding)
		{
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
		}

		// Unlike the audio service, the cache service reference is dropped here, so cache actions
		// fall back to intents until the next bind.
		if (this.cacheServiceBound)
		{
			this.unbindService(this.audioCacheServiceConnection);
			this.cacheServiceBound = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);

			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);

			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);

			this.playlistManagerReceiver = null;
		}

		// Clearing these makes setTrackTitle look the title view up again after a restart, and
		// refreshPlayerUi looks the seek bar up on every call.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the spinner and clears startProgressWhenReady so a stopped screen does not
		// restart it from the menu.
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// The running track info task is cancelled because its listener holds this activity.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.gettingTrackItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called by the framework during a configuration change, after onPause has cleared the
		// flag.
		retainingInstance = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Every key written here is read back in onCreate under the same string, so renaming
		// either side silently breaks restoring.
		if (this.gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is taken only while the info dialog is up and its view exists;
		// otherwise the key is left out and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// The info strings are saved even when no dialog is showing, so a dialog the framework
		// restores can fill its views in onPrepareDialog.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// All restoring is done in onCreate from the same bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

	// *** End Activity event handlers ***

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Window colour handling is left to the base class defaults; the swatch is applied to the
		// media controls in onToolbarSwatchReady instead.
		return(false);
	}

	/**
	 * No user leave hint handling.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// The override does nothing and does not call super, so the base class does not see the
		// user leave hint.
		return;
	}

	private void expandPlaylist()
	{
		// The intent is bound to the application context, so the expand request does not hold this
		// activity once started.
		Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio551268_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);

		builder.key = "Audio551268/playlist_993708_245788_551268";
		builder.sourceType = PlaylistSourceType.AUTOMATIC;
		builder.mode = this.getShuffleMode();
		builder.repeat = this.getRepeatMode();
		builder.id = this.getClass().getName();

		// The playlist is built without the resource arrays and handed over through the manager's
		// static slot before the service is started; the manager fills it from the array ids in
		// the extras.
		Audio551268_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551268_track_files);
		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551268_track_titles);
		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551268_track_descriptions);
		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551268_track_types);

		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551268_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager writes the result to the file so the next start
		// can load it; the filled playlist returns through getCurrentPlaylist when
		// PLAYLIST_EXPANDED arrives.
		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// The spinner is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		this.startRefreshAnimation();
	}

	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		// The LOAD action reads Audio551268_playlist.json; the manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.action.LOAD",
				null, this, Audio551268_PlaylistManager.class);

		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551268_playlist.json");
		// The age limit is passed through unchanged: a day when called from onRestart or a plain
		// launch, 0 when a track info dialog is being restored.
		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		this.startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.action.SAVE",
				null, this, Audio551268_PlaylistManager.class);

		intent.putExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.FILENAME", "Audio551268_playlist.json");

		// The activity's playlist, modes included, goes through the static slot before the SAVE
		// request, since the intent carries only the file name.
		Audio551268_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(intent);
	}

	/**
	 * Binds the playlist to the list and starts any pending auto-play.
	 */
	private void updateAdapter()
	{
        // Receivers can call this at any time, so nothing is done until onCreate has found the
        // list.
        if (this.recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter, with this activity as context, click listener and
        // context-menu listener; later calls only swap the playlist so the same adapter and scroll
        // state stay.
        if (this.recyclerView.getAdapter() == null)
        {
		    this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio551268));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

		// getPreferences is this activity's own file, separate from the "AudioActivity" file in
		// getPrefs; listIndex there is written by savePrefs.
		SharedPreferences p = this.getPreferences(MODE_PRIVATE);

		if (p != null)
		{
			// For example, if row 12 was the first fully visible row at the last pause, the list
			// reopens scrolled to row 12; with no saved value it scrolls to 0.
			int listIndex = p.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
	    }

		boolean shouldPlay = false;

		// Auto-play needs both a playlist and a connected service; if either is missing,
		// autoPlayTrack and pendingAutoStart stay set for the service connection to use.
		if (this.playlist != null && this.audioService != null)
		{
			// Example: with autoPlayTrack 3 and a stopped service, track 3 plays. If the service
			// is paused on a different playlist it also plays; if it is playing, or paused on this
			// same playlist, it does not.
			if (this.autoPlayTrack >= 0)
			{
				boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !currentPlaylist))
				{
					shouldPlay = true;
				}

				int trackIndex = this.autoPlayTrack;

				// The index is cleared before playTrack, and whether or not it plays, so it is
				// consumed only once.
				this.autoPlayTrack = -1;

				if (shouldPlay)
				{
					this.playTrack(trackIndex);
				}
			}
			else if (!this.pendingAutoStart)
			{
				return;
			}
			else
			{
				// Same test as above, but a pending auto start always begins at track 0.
				boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !currentPlaylist))
				{
					shouldPlay = true;
				}

				if (shouldPlay)
				{
					this.playTrack(0);
				}
			}

			// Reached only after one of the two auto-play branches ran, which leaves the flag
			// cleared.
			this.pendingAutoStart = false;
		}
	}

	// *** Start OnTrackClickListener support ***

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
		// ignored.
		if (index < 0)
		{
			return;
		}

		this.playTrack(index);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	// *** End OnTrackClickListener support ***

	// *** Local control methods ***

	private void playTrack(int selectedTrack)
	{
		// The index is set on the activity's playlist before it is handed to the service, so both
		// agree on the selected track.
		if (this.playlist != null)
		{
			this.playlist.setIndex(selectedTrack);
		}

		// The track is checked through the adapter; without an adapter or an item at that index
		// nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(selectedTrack) : null;

		if (trackItem != null)
		{
			// A click made before the service connects is dropped, not queued.
			if (this.audioService != null)
			{
				// Create an Intent based on the current audio service

				this.audioService.setPlaylist(this.playlist);

		        this.audioService.trackIndex = 0;
		        this.audioService.setAutoStart(false);

		        Intent intent = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());

				// The service selects the track from this extra, with the whole playlist already
				// set on it.
				intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", selectedTrack);

				this.startService(intent);

				// Nulling the title view makes refreshPlayerUi fill the title from the service
				// again.
				this.trackTitleView = null;

		        // When not bound yet, binding with the play intent lets onServiceConnected refresh
		        // the controls; when bound, they are refreshed now.
		        if (!this.serviceBound)
				{
		            this.serviceBinding = true;

					this.bindService(intent, this.audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.refreshPlayerUi();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// This shared file holds REPEAT_MODE and PLAYLIST_MODE under a fixed name.
		SharedPreferences prefs = this.getSharedPreferences(
				"com.cytavel.djsenorita.senorita.AudioActivity", MODE_PRIVATE);

		return(prefs);
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (this.audioService != null)
		{
			// The mode is pushed to the service, the activity's playlist and the button first,
			// then persisted so getRepeatMode returns it later.
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeat = repeatMode;
		}

		this.updateRepeatButton(repeatMode);

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
		        // commit writes synchronously on the main thread, so the value is stored before
		        // the toast shows.
		        editor.commit();
			}
		}

		// Menu choices pass null and show no toast; the repeat button passes its text.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage)
	{
		// On SHUFFLE the activity's playlist is reshuffled each time, even if it was already in
		// shuffle mode.
		if (this.playlist != null)
		{
			this.playlist.mode = shuffleMode;

			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.mode = shuffleMode;

			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				// The service's playlist is shuffled separately only when there is no activity
				// playlist or matches() reports false for the pair; otherwise only its mode is set
				// and the shuffle above stands.
				if (this.playlist == null || !servicePlaylist.matches(this.playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleButton(shuffleMode);

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			// As with PLAYLIST_MODE, the stored name must be a RepeatMode constant; OFF is the
			// default when nothing is stored.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		// The playlist, then the service, then OFF are used only when no preferences object is
		// returned.
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeat;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return(repeatMode);
	}

	private PlaylistMode getShuffleMode()
	{
		PlaylistMode shuffleMode = null;

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			// The stored name must be a PlaylistMode constant. valueOf throws
			// IllegalArgumentException for any other name.
			shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}

		// The playlist, then the service, then SEQUENTIAL are used only when no preferences object
		// is returned.
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.mode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getPlaylistMode();
			}
			else
			{
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return(shuffleMode);
	}
	
	private void savePrefs()
	{
		if (this.layoutManager != null)
		{
			// This gives the first row shown whole; when none is (an empty list, or a row taller
			// than the screen) the result is NO_POSITION and 0 is stored instead.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences p = this.getPreferences(MODE_PRIVATE);

			if (p != null)
			{
				SharedPreferences.Editor editor = p.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (this.playlist != null)
					{
						// State and current index are stored only when a playlist exists; the
						// scroll position is stored regardless.
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
    }

	// *** Options Menu handling ***

	/**
	 * Inflates the options menu and shows the share item as an action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareMenuAsAction the share item is forced into the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (this.shareMenuAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists and remembered so
		// startRefreshAnimation and stopRefreshAnimation can expand or collapse its action view.
		if (this.refreshNeeded)
		{
			this.refreshItem = menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed is started now.
			if (this.startProgressWhenReady)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			// Clearing the reference makes startRefreshAnimation fall back to setting
			// startProgressWhenReady.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Checks the current shuffle and repeat modes in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				PlaylistMode shuffleOrder = this.getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" item.
				int itemResId = (shuffleOrder == PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem subItem = subMenu.findItem(itemResId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

        item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				RepeatMode repeatMode = this.getRepeatMode();

				// OFF and any other value check the "off" item.
				int itemResId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
	                case ONE_TRACK:
	                {
						itemResId = R.id.repeat_mode_single;
		                break;
	                }
	                case ALL_TRACKS:
	                {
						itemResId = R.id.repeat_mode_all;
		                break;
	                }
                    default:
                    {
						break;
                    }
				}

				MenuItem subItem = subMenu.findItem(itemResId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
            // This item shows a "no current track" toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
	        case R.id.share:
	        {
				String shareText = "";

				// Example: with the service on a remote track titled "Song", the text is
				// listening_to formatted with "Song", then a space and the track's location. A
				// title equal to the no_track string adds no title part.
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String trackTitle = this.audioService.getTitle();

					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(this.getString(R.string.no_track)))
					{
						shareText = this.getString(R.string.listening_to, trackTitle);
					}

		        	AudioItem trackItem = this.audioService.getCurrentItem();

					if (trackItem != null && trackItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += trackItem.location;
					}
				}
				else if (this.playlist != null && this.playlist.currentIndex() != -1)
				{
                    // Without a service track, the playlist's selected item is used, formatted by
                    // buildShareText.
                    AudioItem trackItem = this.playlist.getCurrentItem();

					shareText = this.buildShareText(trackItem);
				}

				// With neither a track title nor a location, the share text names the accent
				// colour instead.
				if (shareText.length() == 0)
				{
					shareText = this.getString(R.string.listening_to,
							ThemeColors.getColorName(this, this.themeIndex));
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);

				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

		        this.startActivity(sharingIntent);

				handled = true;
				break;
	        }
            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
            {
				this.setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
            }
            case R.id.shuffle_mode_off:
            {
				this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
            }
            case R.id.repeat_mode_off:
            {
				// Repeat choices apply only once a playlist exists; otherwise the item falls
				// through to the base class.
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}

				break;
            }
            case R.id.repeat_mode_single:
            {
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
            }
            case R.id.repeat_mode_all:
            {
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());

                    this.startService(serviceIntent);
                }

                handled = true;
                break;
            }
			case R.id.refresh:
			{
				// The scroll position is saved before expanding because updateAdapter scrolls back
				// to it when PLAYLIST_EXPANDED replaces the list.
				this.savePrefs();
				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;
			}
		}

		// Items not handled above, including the shuffle items and repeat items without a
		// playlist, go to the base class.
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return(handled);
	}

	// *** End Options Menu handling ***

	// *** Begin SetRingtoneReceiver BroadcastReceiver ***

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
			String action = intent.getAction();

			if(!"com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.cytavel.djsenorita.senorita.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	// *** End SetRingtoneReceiver BroadcastReceiver ***

	private boolean isPlayingCurrentPlaylist()
	{
		// Most UI decisions hinge on this: it is true only with a connected service and a playlist
		// that isSameAs the service's one.
		return(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	// *** Start OnTrackContextMenuListener support ***

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each menu item's id is the row position and its group is the action, so
		// onContextItemSelected recovers both from the item alone.
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem trackItem = this.playlist.getItem(position);

			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);

				// Example: long-pressing row 5 adds (group 6, id 5) for track info, then (1, 5),
				// (2, 5), (3, 5) and (4, 5) for the enabled actions.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as its flag.
			if (this.ringtoneMenuEnabled && this.hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu; -1 marks an item this screen
		// did not add.
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Group 1 is ringtone, 2 notification, 3 alarm, 4 share and 6 track info; groups 11 to 19
		// handle downloading, playback and cache actions for the row.
		switch (item.getGroupId())
		{
			case 1:
			{
				if (this.ringtoneMenuEnabled)
				{
					// When system settings can be written, go straight to the storage permission
					// step; otherwise first send the user to the write-settings screen, and
					// onActivityResult resumes from there.
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(1, position);
					}
					else
					{
						this.requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:
			{	
				if (this.notificationMenuEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(2, position);
					}
					else
					{
						this.requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (this.alarmMenuEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(3, position);
					}
					else
					{
						this.requestWriteSettings(3, position);
					}
				}
				break;
			}
			// The share text is built for the long-pressed row, not the playing track.
			case 4:
			{
				if (this.shareMenuEnabled)
				{
					Intent sharingIntent = null;

					if (this.playlist != null)
					{
						AudioItem trackItem = this.playlist.getItem(position);

						if (trackItem != null)
						{
					    	String shareText = this.buildShareText(trackItem);

							if (shareText.length() == 0)
							{
								shareText = this.getString(R.string.listening_to,
										ThemeColors.getColorName(this, this.themeIndex));
							}

					    	sharingIntent = new Intent(Intent.ACTION_SEND);

					    	sharingIntent.setType("text/plain");
					    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sharingIntent != null)
					{
						this.startActivity(sharingIntent);
					}
				}
				break;
			}
			case 6:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(position);

					if (trackItem != null)
					{
						trackItem.type.isLiveStream();

						// The item is stored before showDialog(3) because preparing that dialog
						// reads it to start the fetch.
						this.gettingTrackItem = trackItem;
						this.showDialog(3);
					}
				}
				break;
			}
			// Group 11 downloads a track into the cache and plays it when the download ends, using
			// a PLAY PendingIntent for AudioService; live streams and items that are not
			// downloadable are skipped.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(position);

					if (trackItem != null && trackItem.isDownloadable())
					{
						if (!trackItem.type.isLiveStream())
						{
							// Each PendingIntent gets a new request code from IdGenerator, so one
							// download's intent does not replace another's.
							int requestCode = IdGenerator.next();

							Playlist trackPlaylist = this.playlist;
							String title = trackItem.title;
							Intent intent = null;

							intent = new Intent("com.cytavel.djsenorita.senorita.audio.action.PLAY",
									null, this, AudioService.class);

							intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", position);
							intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);

							if (trackPlaylist != null)
							{
								intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_ID", trackPlaylist.id);
							}

							intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_MANAGER_PREFIX",
									Audio551268_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.cytavel.djsenorita.senorita.extra.TITLE", title);
							}

							// A second PendingIntent, for the manager's load of the playlist file,
							// travels with the PLAY intent under PLAYLIST_LOAD_INTENT.
							Intent fallbackServiceIntent = Audio551268_PlaylistManager.createLoadIntent(this, "Audio551268_playlist.json");

							intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
									IdGenerator.next(), fallbackServiceIntent, 0));

							// With flags 0, getService returns an existing PendingIntent only for
							// a matching intent and request code.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent != null)
							{
								// When the cache service is bound the download is queued directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY set and the
								// PendingIntent is started.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.enqueueDownload(trackItem.location, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", trackItem.location);
									intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", true);
									intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY_INTENT", pendingIntent);

									this.startService(intent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Group 12 downloads without auto-play, directly or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(position);

					if (trackItem != null && trackItem.isDownloadable())
					{
						if (!trackItem.type.isLiveStream())
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(trackItem.location);
							}
							else
							{
								Intent intent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", trackItem.location);
								intent.putExtra("com.cytavel.djsenorita.senorita.extra.AUTOPLAY", false);

								this.startService(intent);
							}
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service; without it nothing is sent.
			case 13:
			{
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem trackItem = this.playlist.getItem(position);

					if (trackItem != null)
					{
						this.audioCacheService.cancelDownload(trackItem.location);
					}
				}
				break;
			}
			// Groups 14 and 15 both start playback of the row and behave identically.
			case 14:
			{
				this.playTrack(position);

				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15:
			{
				this.playTrack(position);

				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pausing, and stopping in group 17, act only when the row is the track playing from
			// this screen's playlist.
			case 16:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

					if (isPlayingPlaylist && this.playlist.isPlayingIndex(position))
					{
						this.audioService.trackIndex = 0;
						this.audioService.setAutoStart(false);

						Intent intent = new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());

						startService(intent);
					}
				}
				break;
			}
			case 17:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

					if (isPlayingPlaylist && this.playlist.isPlayingIndex(position))
					{
						this.audioService.trackIndex = 0;
						this.audioService.setAutoStart(false);

						Intent intent = new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass());

						startService(intent);
					}
				}
				break;
			}
			// Group 18 rewinds the row: a playing row is sought to 0 and its stored progress
			// reset; any other row has only its stored progress reset, which needs the cache
			// service.
			case 18:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean shouldUpdate = false;
					boolean isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

					if (isPlayingPlaylist && this.playlist.isPlayingIndex(position))
					{
						this.audioService.trackIndex = 0;
						this.audioService.setAutoStart(false);

						this.audioService.seek(0);

						shouldUpdate = true;

						// The stored progress is reset along with the seek so the list row shows
						// the start too.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress2(this.playlist.getLocation(position), 0);
						}
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress2(this.playlist.getLocation(position), 0);
						shouldUpdate = true;
					}

					if (shouldUpdate)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deleting from the cache is done directly when bound, or through a DELETE intent.
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(position);

					if (trackItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteFromCache(trackItem.location);
						}
						else
						{
							Intent intent = new Intent("com.cytavel.djsenorita.senorita.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.cytavel.djsenorita.senorita.extra.FROM_URI", trackItem.location);

							this.startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every group handled above reports true, even when its preconditions failed and nothing
		// was done.
		return true;
	}

	/**
	 * These hold the action type (1 ringtone, 2 notification, 3 alarm) and the row across the
	 * asynchronous permission steps; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingPosition = -1;

	/**
	 * The type doubles as the permission request code, so onRequestPermissionsResult can map the
	 * answer back to the sound type.
	 */
	private void requestStoragePermission(int type, int position)
	{
		this.pendingRequestType = type;
		this.pendingPosition = position;

		// The sound is set immediately only when storage permission is already held; otherwise the
		// pending fields wait for the answer.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal, a rationale dialog comes first; OK asks for the permission
			// and cancel or back clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = this.getString(R.string.file_save_permission_request);

				this.showPermissionRationale(message, new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which) 
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio551268.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio551268.this.pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										Audio551268.this.pendingRequestType = -1;
										Audio551268.this.pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener ()
						{
							public final void onCancel(DialogInterface dialog)
							{
								Audio551268.this.pendingRequestType = -1;
								Audio551268.this.pendingPosition = -1;
							}
						});

				return;
			}
			else
			{
				// Returns before the reset at the end so onRequestPermissionsResult can still read
				// pendingPosition.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}
		else
		{
			// Only types 1, 2 and 3 set a sound; any other type does nothing.
			switch (type)
			{
				case 1:
				{
					this.setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					this.setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					this.setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
		}

		// Cleared after acting immediately; the asynchronous paths clear them in their own
		// callbacks.
		this.pendingRequestType = -1;
		this.pendingPosition = -1;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener confirmCallback, DialogInterface.OnCancelListener cancelCallback)
	{
		(new AlertDialog.Builder(this)).setMessage(message).
				setPositiveButton(android.R.string.ok, confirmCallback).
				setNegativeButton(android.R.string.cancel, confirmCallback).
				setOnCancelListener(cancelCallback).
				create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from requestStoragePermission; a denial, or an empty result
		// from an interrupted request, only clears the pending action.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setSystemSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setSystemSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setSystemSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Other request codes belong to the base class.
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestType = -1;
		this.pendingPosition = -1;
	}

	/**
	 * The pending action is kept while the user is in the system settings screen, for
	 * onActivityResult to resume.
	 */
	private void requestWriteSettings(int type, int position)
	{
		this.pendingRequestType = type;
		this.pendingPosition = position;

		int resId = R.string.write_settings_permission_request;

		String message = this.getString(resId);

		this.showPermissionRationale(message, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which) 
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The screen opened is the write-settings page for this package's
								// own name.
								Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								requestIntent.setData(Uri.parse("package:com.cytavel.djsenorita.senorita"));

								// Request code 50 is what onActivityResult matches to resume the
								// chain.
								startActivityForResult(requestIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								Audio551268.this.pendingRequestType = -1;
								Audio551268.this.pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener ()
				{
					public final void onCancel(DialogInterface dialog)
					{
						Audio551268.this.pendingRequestType = -1;
						Audio551268.this.pendingPosition = -1;
					}
				});
	}

    private boolean canWriteSettings()
    {
		boolean canWriteSettings = true;

        // Below API 23 the permission is granted at install, so this reports true.
        if (Build.VERSION.SDK_INT >= 23)
        {
			canWriteSettings = Settings.System.canWrite(this);
        }

        return(canWriteSettings);
    }

	// *** End OnTrackContextMenuListener support ***

	private void showTrackInfo(AudioItem trackItem, TrackMetadata metadata)
	{
		// The fetch has ended, so the pending task and item are cleared before the dialog work is
		// posted.
		this.pendingTask = null;
        this.gettingTrackItem = null;

		if (this.mainHandler != null)
		{
			final AudioItem trackItem2 = trackItem;
			final TrackMetadata metadata2 = metadata;

			// Dialog work is posted to mainHandler so it runs on the main thread, whichever thread
			// delivered the metadata.
			this.mainHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Audio551268.this.removeDialog(3);

						String shoutcastString;

						// Metadata is compared with the shared TrackMetadata.empty() instance by
						// reference; any other non-null result adds a stream section.
						if (metadata2 != null && metadata2 != TrackMetadata.empty())
						{
							String lineSeparatorStr = System.getProperty("line.separator");

							String shoutcastTitle = metadata2.getSongTitle();

							// Example: track "Radio" with song title "Tune" gives "Radio", two
							// line separators, then "Tune"; an empty song title leaves just
							// "Radio".
							if (shoutcastTitle.length() > 0)
							{
								Audio551268.this.trackInfoTitle = trackItem2.title + lineSeparatorStr +
										lineSeparatorStr + shoutcastTitle;
							}
							else
							{
								Audio551268.this.trackInfoTitle = trackItem2.title;
							}

							// The stream section lists, one per line, online or offline, current
							// and total listeners, peak listeners, maximum listeners and bitrate.
							String onlineText = getString(metadata2.online != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline);

							shoutcastString = onlineText + lineSeparatorStr;

							shoutcastString += getString(R.string.metadata_current_listeners,
									metadata2.currentListeners, metadata2.totalListeners) + lineSeparatorStr;

							shoutcastString += getString(R.string.metadata_peak_listeners,
									metadata2.peakListeners) + lineSeparatorStr;

							shoutcastString += getString(R.string.metadata_max_listeners,
									metadata2.maxListeners) + lineSeparatorStr;

							shoutcastString += getString(R.string.metadata_bitrate,
									metadata2.bitrate);

							Audio551268.this.trackInfoShoutcast = shoutcastString;
						}
						else
						{
							Audio551268.this.trackInfoTitle = trackItem2.title;
							Audio551268.this.trackInfoShoutcast = "";
						}

						// Artist, album and year are blanked for streams, so onPrepareDialog hides
						// those sections.
						Audio551268.this.trackInfoArtist = "";
						Audio551268.this.trackInfoAlbum = "";
						Audio551268.this.trackInfoYear = "";
						Audio551268.this.trackInfoDescription = trackItem2.description;
						Audio551268.this.trackInfoScrollY = 0;

						Audio551268.this.showingTrackInfo = true;

						Audio551268.this.showDialog(2);

						Audio551268.this.isNewTrack(trackItem2.location);
					}
				});
		}
	}

	private boolean isNewTrack(String trackFileName)
	{
		// True only for a non-null location that differs from lastBadHtml. Example: if the last
		// failed fetch was this same location, the result is false and the dialog skips fetching.
		boolean isNewTrack = (trackFileName != null && !trackFileName.equals(this.lastBadHtml));

		return(isNewTrack);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Dialog 2 shows the track info; its view is kept in trackInfoView so onPrepareDialog
			// and onSaveInstanceState can reach its children.
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
								
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).
						setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									// OK and cancel both clear showingTrackInfo, so a later save
									// does not restore the dialog.
									Audio551268.this.showingTrackInfo = false;
								}
							}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									Audio551268.this.showingTrackInfo = false;
								}
							}).
						create();

				break;
			}
			// Dialog 3 is the indeterminate progress shown while track info is fetched.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the fetch and removes the dialog, so the next
							// showDialog(3) builds and prepares a new one.
							if (Audio551268.this.pendingTask != null)
							{
								Audio551268.this.pendingTask.cancel(true);
								Audio551268.this.pendingTask = null;
								Audio551268.this.gettingTrackItem = null;
								Audio551268.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields, which also lets a restored dialog show the
		// same values after recreation.
		if (id == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (trackInfoText != null)
				{
					// An empty or missing title shows the "track has no title" text instead.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						trackInfoText.setText(this.trackInfoTitle);
					}
					else
					{
						trackInfoText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, line and text only when its value is non-empty and hides all three
				// otherwise.
				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);

				trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setText(this.trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);

				trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setText(this.trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);

				trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setText(this.trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);

				trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setText(this.trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);

				trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setText(this.trackInfoDescription);
						trackInfoText.setVisibility(View.VISIBLE);

						// The description section also restores the saved scroll offset.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; an earlier scrollTo would have nothing to scroll.
							scrollView.post(new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, Audio551268.this.trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}

					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing the progress dialog is what starts the fetch. Without a saved item, the
			// progress dialog is removed and an "unable to get track info" toast is shown.
			AudioItem trackItem = this.gettingTrackItem;

			if (trackItem != null)
			{
				// Live streams fetch stream metadata; other tracks read tags from a bundled asset
				// or from the stream location.
				if (trackItem.type.isLiveStream())
				{
					// A location that failed last time is shown with title and description only,
					// without another fetch.
					if (!this.isNewTrack(trackItem.location))
					{
						final AudioItem item = trackItem;
						// Posted so dialog 3 is removed after its own prepare call has returned.
						this.mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								pendingTask = null;
								gettingTrackItem = null;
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
						return;
					}

					this.gettingTrackItem = trackItem;

					final AudioItem trackItem2 = trackItem;
					
					// onResolved goes through showTrackInfo, which posts its dialog work to the
					// main thread.
					MetadataFetchTask.ResolveListener metadataTaskListener = new MetadataFetchTask.ResolveListener()
						{
							@Override
							public void onResolved(TrackMetadata trackMetadata)
							{
								Audio551268.this.showTrackInfo(trackItem2, trackMetadata);
							}

							@Override
							public void onStatus(String location, int status)
							{
								// Only an unreachable server or a page that is no status page keeps the location
								if (status == MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE || status == MetadataFetchTask.STATUS_UNREACHABLE) Audio551268.this.lastBadHtml = location;
							}
						};

					MetadataFetchTask task = new MetadataFetchTask(metadataTaskListener);

					this.pendingTask = task;

					// The task gets the track location as its only argument.
					task.execute(new String[]{trackItem.location});
				}
				else
				{
					this.gettingTrackItem = trackItem;

					final AudioItem trackItem2 = trackItem;
					
					// A null trackInfo leaves artist, album and year blank, so those sections stay
					// hidden.
					TrackInfoCallback metadataTaskListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								removeDialog(3);
								pendingTask = null;
								gettingTrackItem = null;
								trackInfoTitle = trackItem2.title;
								if (trackInfo != null) {
									trackInfoArtist = trackInfo.artist;
									trackInfoAlbum = trackInfo.album;
									trackInfoYear = trackInfo.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = trackItem2.description;
								showingTrackInfo = true;
								trackInfoScrollY = 0;
								showDialog(2);
							}
						};

					// Assets are opened here and passed as a file descriptor; anything else is
					// fetched by location.
					if (trackItem.isAsset())
					{
						AssetInfoLoader task = new AssetInfoLoader(metadataTaskListener);

						this.pendingTask = task;

						try
						{
							String fileName = trackItem.location;
							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A dialog
							// restored before the playlist loads uses this screen's folder.
							String folderName = this.playlist != null ? this.playlist.folder : this.getClass().getSimpleName();

							if (folderName != null && !"".equals(folderName))
							{
								fileName = folderName + "/" + fileName;
							}

					        // openFd throws an IOException for a missing asset and also for one
					        // stored compressed, and both are handled below.
					        AssetFileDescriptor afd = this.getAssets().openFd(fileName);
							
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// An unreadable asset clears the pending task and item, removes the
							// progress dialog and reports that track info cannot be had.
							e.printStackTrace();
							this.pendingTask = null;
							this.gettingTrackItem = null;

							if (this.mainHandler != null)
							{
								this.mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										// Dialog 3 is removed first.
										Toast.makeText(Audio551268.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Non-asset tracks are read from their location by StreamInfoLoader.
						StreamInfoLoader task = new StreamInfoLoader(metadataTaskListener);

						this.pendingTask = task;
						task.execute(new String[]{trackItem.location});
					}
				}
			}
			else
			{
				if (this.mainHandler != null)
				{
					this.mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								// Dialog 3 is removed first.
								Toast.makeText(Audio551268.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// The result code is ignored; whether the user granted write-settings access is
			// checked again directly.
			case 50:
			{
				// With access granted and an action still pending, the chain moves on to the
				// storage permission step.
				if (this.canWriteSettings())
				{
					if (this.pendingRequestType != -1 && this.pendingPosition != -1)
					{
						this.requestStoragePermission(this.pendingRequestType, this.pendingPosition);
					}
				}
				else
				{
					this.pendingRequestType = -1;
					this.pendingPosition = -1;
				}

				break;
			}
		}

		// The base class sees every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE, a device
		// without a phone radio, makes this false.
		return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setSystemSound(int position, int type)
	{
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem trackItem = null;

				if (this.playlist.isValidIndex(position))
				{
					trackItem = this.playlist.getItem(position);
				}

				if (trackItem != null)
				{
					// Live streams cannot become system sounds and are refused with a toast.
					if (trackItem.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Without telephony only the ringtone type is refused; notification and alarm
					// sounds still go through.
					if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService gets the item, the playlist folder and the sound type,
					// and reports back with RINGTONE_SET or ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_TYPE", type);

					this.startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Its callers pass only the three RingtoneManager types used by setSystemSound.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return this.getString(R.string.alarm_sound);
			}
			default:
			{
				// Any other type is a programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Builds the share text for one item; a null item gives an empty body.
	 */
	private String buildShareText(AudioItem trackItem)
	{
		String shareText = "";

		if (trackItem != null)
		{
			String title = trackItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "T", artist "A", no album and year "Y" gives "T (A, Y)"; with no
				// artist, album or year the title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
						{
							details += ", " + album;
						}

						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}

					title = details + ")";
				}

				// Remote items add a space and their location after the title.
				if (trackItem.isRemote())
				{
					shareText = (title.length() > 0 ? title + " " : title) + trackItem.location;
				}
				else
				{
					shareText = title;
				}
			}
			else
			{
				// With no title, the location alone is shared, or nothing if it is empty too.
				String uri = trackItem.location;

				if (uri != null && uri.length() > 0)
				{
					shareText = trackItem.location;
				}
			}
		}

		// The result always passes through the listening_to format string, including when the body
		// is empty.
		return this.getString(R.string.listening_to, shareText);
	}

	// *** Start service connection support ***

    private boolean cacheServiceBound;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding is
	 * true between bindService and onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
    /**
     * Connection for the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
			// The binder carries a reference to the service instance, so the activity calls its
			// methods directly.
			ServiceBinder myBinder = (ServiceBinder) binder;

			Audio551268.this.audioCacheService = (AudioCacheService) myBinder.serviceReference.get();

            Audio551268.this.cacheServiceBound = true;

            // Configure cache file names

            Audio551268.this.audioCacheService.setCurrentFile("audio_cache.dat");
            // Both cache file calls run before the sync task starts, so the task works on the
            // service after its files are configured.
            Audio551268.this.audioCacheService.mergeCacheFile("Audio551268_cache.dat");
			// The task reads the activity through its activity field, which is set before execute.
			Audio551268.this.cacheSyncTask = new CacheSyncTask();
			Audio551268.this.cacheSyncTask.activity = Audio551268.this;
			Audio551268.this.cacheSyncTask.execute();
		}

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
			// On disconnect this clears the holder field, while audioCacheService keeps its value
			// until onStop.
			Audio551268.this.cacheServiceBound = false;
			Audio551268.this.cacheServiceHolder = null;
        }
    };

	/**
	 * Connection for the audio service; it exchanges playlists with the service and runs any
	 * pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder myBinder = (ServiceBinder) binder;

			// The service is used through this direct reference for the rest of the screen's life,
			// until onDestroy clears it.
			Audio551268.this.audioService = (AudioService) myBinder.serviceReference.get();

			Audio551268.this.serviceBound = true;

			// The controls are redrawn at once with the service's current state.
			Audio551268.this.refreshPlayerUi();

			// Paused on this playlist: the current time starts blinking.
			if (Audio551268.this.audioService != null &&
					Audio551268.this.isPlayingCurrentPlaylist() &&
					Audio551268.this.audioService.getState() == PlaybackState.Paused)
			{
				if (Audio551268.this.blinkHandler != null)
				{
					Audio551268.this.blinkHandler.start();
				}
			}

			if (Audio551268.this.playlist != null && Audio551268.this.audioService != null)
			{
				Playlist servicePlaylist = Audio551268.this.audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes this screen's playlist
				// without starting it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					Audio551268.this.audioService.setPlaylist(Audio551268.this.playlist);
					Audio551268.this.audioService.trackIndex = 0;
					Audio551268.this.audioService.setAutoStart(false);
				}
				else if (Audio551268.this.playlist.isSameAs(servicePlaylist))
				{
					// When the service already holds the same playlist, the activity adopts the
					// service's object so both share index and state, and the adapter shows it.
					Audio551268.this.playlist = servicePlaylist;

			        Audio551268.this.audioService.trackIndex = 0;
			        Audio551268.this.audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An auto-play index beats a pending auto start; unlike updateAdapter, this path
				// plays without checking whether the service is stopped or paused.
				if (Audio551268.this.autoPlayTrack >= 0)
				{
					Audio551268.this.playTrack(Audio551268.this.autoPlayTrack);
					Audio551268.this.autoPlayTrack = -1;
					Audio551268.this.pendingAutoStart = false;
				}
				else if (Audio551268.this.pendingAutoStart)
				{
					Audio551268.this.playTrack(0);
					Audio551268.this.pendingAutoStart = false;
				}
			}

			// The buttons show the stored modes once the service is known.
			Audio551268.this.updateRepeatButton(Audio551268.this.getRepeatMode());
			Audio551268.this.updateShuffleButton(Audio551268.this.getShuffleMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			Audio551268.this.serviceBound = false;
		}
	};

	// *** End service connection support ***
	
	// *** Start blink support ***

	private boolean blinkVisible = false;

	// toggles the current time view while playback is paused
	private BlinkController blinkHandler = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the current time view; nothing happens until setCurrentTime has
			// looked that view up.
			if (Audio551268.this.currentTimeView != null)
			{
				// blinkVisible starts false, so the first run hides the time view and the next
				// shows it.
				if (Audio551268.this.blinkVisible)
				{
					Audio551268.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio551268.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio551268.this.blinkVisible = !Audio551268.this.blinkVisible;
			}
		}
	});
	
	// *** End blink support ***

	// *** Start AudioServiceReceiver support ***

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Dispatches on the id of the tapped control.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the activity's playlist to the service and starts the playlist's current
			// index, or 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
			        this.audioService.setPlaylist(this.playlist);
					this.audioService.trackIndex = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());

					intent.putExtra("com.cytavel.djsenorita.senorita.extra.TRACK_INDEX", (this.playlist != null) ?
							this.playlist.currentIndex() : 0);

					intent.putExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);

					this.startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop only send the service action; the controls update when the state
				// broadcast arrives.
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local selection moves and the list is redrawn.
				if (this.isPlayingCurrentPlaylist())
                {
					Intent intent = new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass());

					startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingCurrentPlaylist())
                {
					Intent intent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());

					startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL, each with a toast.
				if (this.getShuffleMode() == PlaylistMode.SEQUENTIAL)
				{
					this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = this.getRepeatMode();

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = RepeatMode.OFF;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the service broadcasts registered in onStart and updates the controls and list
	 * rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this screen's playlist, so
			// another screen's playback does not touch these controls.
			if (!Audio551268.this.isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.cytavel.djsenorita.senorita.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.STATE");
                intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else.
                switch(PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                    {
                        if (Audio551268.this.audioService != null)
                        {
                            Audio551268.this.setTrackTitle(Audio551268.this.audioService.getTitle());
                        }

                        Audio551268.this.setPlayButtonsVisible(true);
                        Audio551268.this.startBlink();

                        if (Audio551268.this.seekBar != null)
                        {
                            Audio551268.this.seekBar.setProgress(0);
                        }

                        Audio551268.this.setCurrentTime("0:00");

                        break;
                    }
	                case Stopped:
	                {
		                // The seek bar is looked up again if onStop cleared the field.
		                if (Audio551268.this.seekBar == null)
		                {
			                Audio551268.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		                }

		                if (Audio551268.this.seekBar != null)
		                {
			                Audio551268.this.seekBar.setProgress(0);
		                }

		                Audio551268.this.setCurrentTime("0:00");
		                Audio551268.this.setPlayButtonsVisible(false);
		                Audio551268.this.startBlink();

		                // On stop the title is blanked unless it already shows the no_track text.
		                if (Audio551268.this.statusText != null &&
				                !Audio551268.this.statusText.equals(Audio551268.this.getString(R.string.no_track)))
		                {
			                Audio551268.this.setTrackTitle("");
		                }

		                break;
	                }
                    case Playing:
                    {
                        // Playing redraws everything, which also starts the once-a-second progress
                        // polling.
                        Audio551268.this.refreshPlayerUi();
                        Audio551268.this.setPlayButtonsVisible(true);
                        Audio551268.this.startBlink();
                        break;
                    }
                    case Paused:
                    {
                        // Paused hides the pause button and starts the time blinking.
                        Audio551268.this.setPlayButtonsVisible(false);

                        if (Audio551268.this.blinkHandler != null)
                        {
                            Audio551268.this.blinkHandler.start();
                        }

                        break;
                    }
                }

				// The list is redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar and time label follow the service's reported position, in the units
                // getPosition uses.
                if (Audio551268.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.cytavel.djsenorita.senorita.extra.SEEK_POSITION", 0);

                    Audio551268.this.seekBar.setProgress(position);
                    Audio551268.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.NOW_PLAYING_TEXT");

	            // An empty text becomes the no_track string.
	            if (nowPlayingText == null || nowPlayingText.length() == 0)
	            {
		            nowPlayingText = getString(R.string.no_track);
	            }
	            else
	            {
		            // Example: while stopped, with the title showing a track name rather than
		            // no_track, new text is blanked instead.
		            if (Audio551268.this.audioService != null &&
				            Audio551268.this.audioService.getState() == PlaybackState.Stopped &&
				            Audio551268.this.statusText != null &&
				            !Audio551268.this.statusText.equals(Audio551268.this.getString(R.string.no_track)))
		            {
			            nowPlayingText = "";
		            }
	            }

	            Audio551268.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cytavel.djsenorita.senorita.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.cytavel.djsenorita.senorita.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    Audio551268.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

	// *** End AudioServiceReceiver support ***

	// *** Start AudioCacheServiceReceiver support ***

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// *** End AudioCacheServiceReceiver support ***

	// *** Start PlaylistManagerReceiver support ***

	/**
	 * Hands a loaded playlist to the audio service, keeping the current
	 * track selected when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Callers have already set this.playlist to the loaded playlist before calling.
		if (this.audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.reset();

				// A service playlist equal to the loaded one is handed over without searching for
				// the current track.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					// A service playing a different playlist keeps its own, and nothing is handed
					// over.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					// The service's index is trusted only while it still points at the service's
					// current item.
					int currentIndex = servicePlaylist.currentIndex();

					if (currentIndex == -1 ||
							!AudioItem.sameItem(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();

						if (currentItem != null)
						{
							// Otherwise the current item is searched in the loaded playlist, first
							// as an item and then by location. Example: playing item at index 4 of
							// the old list, found at index 6 of the new one, gives 6.
							currentIndex = loadedPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfLocation(currentItem.location);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// A failed search (-1) leaves the loaded playlist's index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setIndex(currentIndex);
					}
				}

				// The loaded playlist takes over the service's playback state before replacing the
				// service's playlist.
				loadedPlaylist.state = this.audioService.getState();
			}

			// A service with no playlist also receives the loaded one here.
			this.audioService.setPlaylist(loadedPlaylist);

			this.audioService.trackIndex = 0;
		}
	}

	/**
	 * Handles the manager's results for this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// shouldPlay is worked out before this.playlist is replaced, so it compares the
				// service with the previous playlist.
				boolean shouldPlay = false;

				if (Audio551268.this.audioService != null)
				{
					Playlist servicePlaylist = Audio551268.this.audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(Audio551268.this.playlist))
					{
						shouldPlay = true;
					}
				}

				RepeatMode repeatMode = Audio551268.this.getRepeatMode();
				PlaylistMode shuffleMode = Audio551268.this.getShuffleMode();

				// The loaded playlist is read from the manager's static slot; a null slot leaves
				// everything as it was.
				Playlist loadedPlaylist = Audio551268_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					Audio551268.this.playlist = loadedPlaylist;

					// The stored modes override whatever modes the loaded file held.
					Audio551268.this.playlist.repeat = repeatMode;
					Audio551268.this.playlist.mode = shuffleMode;

					Audio551268.this.syncServicePlaylist(Audio551268.this.playlist);

					Audio551268.this.updateAdapter();
					Audio551268.this.updateShuffleButton(Audio551268.this.getShuffleMode());
					Audio551268.this.updateRepeatButton(Audio551268.this.getRepeatMode());

					// The loaded playlist is written back to the file right after loading, with
					// the modes just applied.
					Audio551268.this.savePlaylist();
					
					// shouldPlay implies audioService is non-null, so the service gets the new
					// playlist again here.
					if (shouldPlay)
					{
						Audio551268.this.audioService.setPlaylist(Audio551268.this.playlist);
						Audio551268.this.audioService.trackIndex = 0;
					}

					Audio551268.this.refreshPlayerUi();

					if (Audio551268.this.audioService != null &&
							Audio551268.this.isPlayingCurrentPlaylist() &&
							Audio551268.this.audioService.getState() == PlaybackState.Paused)
					{
						if (Audio551268.this.blinkHandler != null)
						{
							Audio551268.this.blinkHandler.start();
						}
					}
				}
			}
			else if ("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A file that cannot be loaded is rebuilt from the resource arrays by expanding.
				Audio551268.this.expandPlaylist();
			}
			else if ("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, except that the result is not saved again, since
				// the manager was asked to save after expanding, and the spinner stops.
				boolean shouldPlay = false;

				if (Audio551268.this.audioService != null)
				{
					Playlist servicePlaylist = Audio551268.this.audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(Audio551268.this.playlist))
					{
						shouldPlay = true;
					}
				}

				RepeatMode repeatMode = Audio551268.this.getRepeatMode();
				PlaylistMode shuffleMode = Audio551268.this.getShuffleMode();

				Playlist expandedPlaylist = Audio551268_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					Audio551268.this.playlist = expandedPlaylist;

					Audio551268.this.playlist.repeat = repeatMode;
					Audio551268.this.playlist.mode = shuffleMode;

					Audio551268.this.syncServicePlaylist(Audio551268.this.playlist);

					Audio551268.this.updateAdapter();
					Audio551268.this.updateShuffleButton(Audio551268.this.getShuffleMode());
					Audio551268.this.updateRepeatButton(Audio551268.this.getRepeatMode());

					if (shouldPlay)
					{
						Audio551268.this.audioService.setPlaylist(Audio551268.this.playlist);
						Audio551268.this.audioService.trackIndex = 0;
					}
				}

				// The spinner stops even when no expanded playlist came back.
				Audio551268.this.stopRefreshAnimation();
			}
			else if ("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cytavel.djsenorita.senorita.Audio551268.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.cytavel.djsenorita.senorita.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// acts, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							Audio551268.this.stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	// *** End PlaylistManagerReceiver support ***

	// *** Refresh animation methods ***

	private void startRefreshAnimation()
	{
		// With a menu item the spinner starts now; without one the request is remembered for
		// onCreateOptionsMenu.
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// The pending request is cleared whether or not a menu item exists.
		if (this.refreshItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	// *** End refresh animation methods ***

	// *** Start local player UI support ***
	
	private void refreshPlayerUi()
	{
        // The seek bar is looked up afresh on each call, so a missing seekbar view makes this
        // method do nothing.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
		{
			// The active layout needs the service to be playing this playlist; otherwise
			// everything is reset to the no-track state.
			if (this.audioService != null &&
					this.isPlayingCurrentPlaylist())
			{
                this.seekBar.setEnabled(true);

                if (this.audioService.hasCurrentTrack())
				{
					// The bar's maximum is the service's track duration, so progress values are in
					// the same units as getPosition.
					this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is set or it
                    // shows no_track, so an error or now-playing text set by the receiver is kept.
                    if ((this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))))
                    {
                        this.setTrackTitle(this.audioService.getTitle());
                    }

                    int audioTime = this.audioService.getPosition();

                    // A position of -1 means none is known and shows 0:00.
                    if (audioTime != -1)
                    {
                        this.seekBar.setProgress(audioTime);
                        this.setCurrentTime(TimeFormatter.format(audioTime));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    audioTime = this.audioService.getDuration();

                    if (audioTime != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(audioTime));
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }

                    // Polling starts only while playing; progressRunnable then reschedules itself
                    // every 1000 ms until playback stops.
                    if (audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh; dragging seeks only while this
				// playlist is playing, but the time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
                    @Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

                    @Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

                    @Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                	{
                        // Only user drags seek; progress set by the code itself passes fromUser
                        // false.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seek(progress);
                            }

                        	Audio551268.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                	}
                });

				// audioService is non-null in this branch, checked above.
				this.setPlayButtonsVisible(audioService.isPlaying());
			}
			else
			{
                // No service, or a different playlist: the bar is disabled and the controls show
                // no track.
                this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayButtonsVisible(false);
	            this.setCurrentTime("0:00");
	            this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.startBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheServiceHolder cacheServiceHolder;
	private AudioCacheService audioCacheService;

	/**
	 * Polls the service position while playing; the Playing broadcast restarts it through
	 * refreshPlayerUi.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// It stops rescheduling when the service or seek bar is gone or playback has stopped.
			if (Audio551268.this.audioService != null)
			{
				if (Audio551268.this.seekBar != null)
				{
					int audioTime = Audio551268.this.audioService.getPosition();

					if (audioTime != -1)
					{
						Audio551268.this.seekBar.setProgress(audioTime);
						Audio551268.this.setCurrentTime(TimeFormatter.format(audioTime));
					}
					else
					{
						Audio551268.this.seekBar.setProgress(audioTime);
						Audio551268.this.setCurrentTime("0:00");
					}

					boolean isPlaying = Audio551268.this.audioService.isPlaying();

					if (isPlaying)
					{
						Audio551268.this.seekBar.postDelayed(Audio551268.this.progressRunnable, 1000);
					}
				}
			}
		}
	};

	private Toast toast = null;
	/**
	 * Initial tints, used until applyThemeColors replaces them.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

   	private void updateShuffleButton(PlaylistMode mode)
    {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			// SEQUENTIAL and unknown modes show the shuffle icon in secondaryTint; SHUFFLE only
			// switches the tint to primaryTint and keeps the current drawable.
			switch (mode)
			{
                case SEQUENTIAL:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        button.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
			        button.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        button.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
			}
		}
    }

    private void updateRepeatButton(RepeatMode mode)
    {
		ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			switch (mode)
			{
                case OFF:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK uses the repeat-one icon; ALL_TRACKS the plain repeat icon; both in
                // primaryTint, while OFF uses secondaryTint.
                case ONE_TRACK:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					button.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
			}
		}
    }

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean pendingAutoStart;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The time and title views are looked up lazily on first use and cached until onStop clears
	 * the title and seek bar.
	 */
	private void setTotalTime(String msg)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(msg);
		}
	}

	private void setCurrentTime(String msg)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(msg);
		}
	}

	private String statusText;

	private void setTrackTitle(String msg)
	{
		// statusText is recorded even when the view is missing; it is saved in onSaveInstanceState
		// and compared with no_track elsewhere.
		this.statusText = msg;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(msg);
		}
	}

	private void startBlink()
	{
		// Stops the blinking and leaves the time visible; it does nothing until setCurrentTime has
		// looked up the time view.
		if (this.blinkHandler != null)
		{
			if (this.currentTimeView != null)
			{
				this.blinkHandler.stop();

				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setPlayButtonsVisible(boolean isVisible)
	{
		boolean isPlaying = false;

		// Pause shows only when asked for and this playlist is playing; every other case shows
		// play. Example: the Paused state passes false, so play appears.
		if (isVisible)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				isPlaying = true;
			}
		}

		if (this.playButton == null)
		{
		    this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (isPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
		    this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (isPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Activity state

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by onServiceConnected and cleared in onDestroy; it can outlive the binding between
	 * onStop and the next connection.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags decide which long-press entries appear and whether share is a toolbar action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuAsAction = true;

	/**
	 * playlistExpandable and refreshNeeded are both saved in onSaveInstanceState; refreshNeeded
	 * controls the refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	/**
	 * True when the spinner was requested before the menu item existed.
	 */
	private boolean startProgressWhenReady;
	boolean showingTrackInfo;
	/**
	 * Non-null while a track info fetch is being prepared or is running; saved so a recreated
	 * screen can restart it.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running track info task, cancelled by the progress dialog's cancel and in onDestroy.
	 */
	LoadTask pendingTask;
	/**
	 * volatile, so a write from the fetch listener is seen by reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means no auto-play; a launch extra sets a track index that is played once.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	int themeIndex = -1;
	/**
	 * The Handler is created with the activity on the main thread, so posted work runs there.
	 */
	private final Handler mainHandler = new Handler();
	private boolean retainingInstance;

	/**
	 * Saved offset of the info dialog's scroll view, reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Replaced by load and expand results and by the service's own object when both hold the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * The info dialog's content view, replaced each time dialog 2 is created.
	 */
	private View trackInfoView;

    /**
     * Text shown in the info dialog, filled when a fetch finishes and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The refresh menu item whose action view shows the spinner; null when the menu lacks it.
     */
    private MenuItem refreshItem;

    // Cache sync task

    final class CacheSyncTask extends AsyncTask
    {
		/**
		 * Set by the cache connection before execute; the task reads the playlist and both
		 * services through it.
		 */
		Audio551268 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object booleanResult)
        {
            Boolean resultValue = (Boolean) booleanResult;

			// The list is redrawn only when the background pass changed some cache state and the
			// task was not cancelled.
			if (!this.isCancelled() && resultValue.booleanValue())
			{
		        if (this.activity.recyclerView != null)
		        {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
		        }
	        }
        }

        /**
         * Makes each track's cache state agree with the files on disk and with what the audio
         * service is playing now.
         */
        @Override
        protected final Object doInBackground(Object[] params)
		{
			boolean notifyDataSetChanged = false;

			// Without a playlist or the cache service the pass does nothing and reports no change.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				// Cached files are used only when network settings allow it, and queued tracks are
				// downloaded only when downloading is allowed.
				boolean preferCachedFiles = NetworkState.canUseCache();
				boolean autoCacheNextPlaylistTrack = NetworkState.canDownload();

				int trackIndex;
				String uriString;
				CacheItem cacheItem;
				CacheState cacheState;

				if (this.activity.audioService != null)
				{
					boolean isPlayingCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another playlist is playing, the shared empty item is used so no track
					// here counts as current.
					AudioItem currentItem = isPlayingCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = this.activity.playlist.size();

					// Cancellation is checked before each track.
					for (trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++)
					{
						AudioItem item = this.activity.playlist.getItem(trackIndex);

						if (item == null)
						{
							continue;
						}

						uriString = item.location;
						boolean isCurrentItem = item.sameAs(currentItem);

						if (this.activity.audioCacheService.isRegistered(uriString))
						{
							cacheItem = this.activity.audioCacheService.getItem(uriString);

							// A pinned item stays pinned only while cached files may be used and
							// its file exists; otherwise it is unpinned.
							if (cacheItem.pinned)
							{
								boolean shouldUseFilesystem = false;

								if (preferCachedFiles)
								{
									if (this.activity.audioCacheService != null)
									{
										if (cacheItem.path != null && cacheItem.path.length() > 0)
										{
											if (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())
											{
												shouldUseFilesystem = true;
											}
										}
									}
								}

								if (!shouldUseFilesystem)
								{
									this.activity.audioCacheService.setPinned(uriString, false);
									notifyDataSetChanged = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// An unpinned downloaded item is pinned when its file exists and
								// may be used, and is reset to NONE otherwise.
								boolean shouldUseFilesystem = false;

								if (preferCachedFiles)
								{
									if (this.activity.audioCacheService != null)
									{
										if (cacheItem.path != null && cacheItem.path.length() > 0)
										{
											if (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())
											{
												shouldUseFilesystem = true;
											}
										}
									}
								}

								if (shouldUseFilesystem)
								{
									this.activity.audioCacheService.setPinned(uriString, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(uriString, CacheState.NONE);
								}

								notifyDataSetChanged = true;
							}

							// The state is read from the item fetched before the updates above.
							cacheState = cacheItem.state;

							// Queued items start downloading when downloading is allowed, except
							// live streams and items that are not downloadable.
							if (autoCacheNextPlaylistTrack && cacheState == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									this.activity.audioCacheService.download(item.location);
								}
							}
							else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
							{
								// Items still marked playing or streaming that are not the
								// service's current track are set to STOPPED.
								if (!isPlayingCurrentList || !isCurrentItem)
								{
									this.activity.audioCacheService.setStatus(uriString, CacheState.STOPPED);
									notifyDataSetChanged = true;
								}
							}
						}

						// The current track gets STREAMING, PLAYING or PAUSED from the service's
						// state.
						if (isPlayingCurrentList && isCurrentItem)
						{
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.audioCacheService.setStatus(uriString, CacheState.STREAMING);
								}
								else
								{
									this.activity.audioCacheService.setStatus(uriString, CacheState.PLAYING);
								}

								notifyDataSetChanged = true;
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.audioCacheService.setStatus(uriString, CacheState.PAUSED);
								notifyDataSetChanged = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the pinned and downloaded items are reconciled
					// with the files on disk.
					int trackCount = this.activity.playlist.size();

					for (trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++)
					{
						AudioItem item = this.activity.playlist.getItem(trackIndex);

						if (item == null)
						{
							continue;
						}

						uriString = item.location;

						if (this.activity.audioCacheService.isRegistered(uriString))
						{
							cacheItem = this.activity.audioCacheService.getItem(uriString);

							if (cacheItem.pinned)
							{
								boolean shouldUseFilesystem = false;

								if (preferCachedFiles)
								{
									if (this.activity.audioCacheService != null)
									{
										if (cacheItem.path != null && cacheItem.path.length() > 0)
										{
											if (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())
											{
												shouldUseFilesystem = true;
											}
										}
									}
								}

								// Pinned items whose file exists and may be used need no change.
								if (shouldUseFilesystem)
								{
									continue;
								}

								this.activity.audioCacheService.setPinned(uriString, false);
								notifyDataSetChanged = true;
								continue;
							}
							else if (cacheItem.state != CacheState.DOWNLOADED)
							{
								// Items neither pinned nor downloaded are left as they are.
								continue;
							}

							// A downloaded item is pinned when its file can be used, and reset to
							// NONE otherwise.
							boolean shouldUseFilesystem = false;

							if (preferCachedFiles)
							{
								if (this.activity.audioCacheService != null)
								{
									if (cacheItem.path != null && cacheItem.path.length() > 0)
									{
										if (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())
										{
											shouldUseFilesystem = true;
										}
									}
								}
							}

							if (shouldUseFilesystem)
							{
								this.activity.audioCacheService.setPinned(uriString, true);
							}
							else
							{
								this.activity.audioCacheService.setStatus(uriString, CacheState.NONE);
							}

							notifyDataSetChanged = true;
						}
					}
				}
			}

			// The Boolean tells onPostExecute whether any state changed.
			return(new Boolean(notifyDataSetChanged));
        }
    }
}
