/*
 * Background playback service that keeps one Playlist and one MediaPlayer, driven by start
 * commands and by callers bound through ServiceBinder. A PLAY for a playlist the service does not
 * hold sends the request's PendingIntent so that a manager loads the list. The manager's hook
 * calls onPlaylistLoaded, which passes the list to the main thread, where setPlaylist plays the
 * waiting track. Each play releases the old player and prepares a new one asynchronously, and
 * every state change goes through setState, which moves the service into or out of the foreground
 * and broadcasts the new state.
 */
package com.cytavel.djsenorita.senorita;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: its bundled tracks from the assets folder, its remote files
 * (from the audio cache where they are downloaded) and live streams by URL. It is bound for its
 * state and started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and tells its state
 * by local broadcasts. While it plays, an ongoing notification leads back to the playlist's
 * screen.
 */
public class AudioService extends Service {

    /**
     * Playback moves from Stopped to Preparing while the source loads and to Playing once it is
     * prepared; the service enters Paused only from Playing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.cytavel.djsenorita.senorita.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** The cache file that the screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running instance, which the playlist managers' hooks hand their lists to. */
    private static AudioService instance;

    /** The track that PLAY starts when it names none. */
    public int trackIndex;
    /**
     * One-shot flag, set by a PLAY that must wait for a list or by setAutoStart, and cleared by
     * the first setPlaylist call with a non-null list.
     */
    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; it guards every player call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * True when the current remote track plays from its URL rather than from a downloaded file.
     */
    private boolean streaming;
    private AudioItem currentItem;
    /** The id of a playlist that a download-then-play request waits for, and its title. */
    private String pendingPlaylistId;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared only by this same instance in onDestroy, so the static hooks reach
        // the live service or nothing.
        instance = this;
        // Notification channels exist only from API 26; on earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player so its resources do not outlive the service.
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Without a TRACK_INDEX extra, the trackIndex field is used.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
            // A new playlist id waits for its list to load; with the same list, paused at index 2,
            // a PLAY for index 2 resumes from the paused position while a PLAY for index 4 starts
            // that track from the beginning.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.currentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Does nothing when there is no list or the list is empty.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When next returns false, nothing new is played.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // The system does not recreate the service by itself after killing it, so no restart plays
        // anything unasked.
        return START_NOT_STICKY;
    }

    /** Loads the named playlist through its manager; onPlaylistLoaded then plays the track. */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // With no PendingIntent extra, nothing is sent and the request stays waiting.
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        pendingPlaylistId = playlistId;
        pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
        trackIndex = index;
        // Set so that setPlaylist, reached through adopt once the list arrives, plays trackIndex.
        autoStart = true;
        try {
            if (load != null) {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // Cleared so getTitle stops showing the waiting title; pendingTitle is still used for
            // the error text.
            pendingPlaylistId = null;
            broadcastError(getString(R.string.unable_to_play_track, pendingTitle));
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from. With auto-start set, it plays trackIndex at once; the setting
     * holds for one list.
     */
    public void setPlaylist(Playlist list) {
        // When the same list object is set again, its state is left untouched.
        if (playlist != null && playlist != list) {
            // Another copy of the same list takes over the playback state; a list put aside stops.
            if (list != null && list.isSameAs(playlist)) {
                list.state = state;
            } else {
                playlist.state = PlaybackState.Stopped;
            }
        }
        playlist = list;
        // The flag is consumed even when trackIndex has no item and play does nothing.
        if (autoStart && list != null) {
            autoStart = false;
            play(trackIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Hands the service a list that a manager loaded, where the list is the service's. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Read once into a local, so an onDestroy that clears the field cannot turn it null
        // between the check and the use.
        AudioService service = instance;
        if (service != null && loaded != null) {
            service.adopt(loaded);
        }
    }

    /** Hands the service a list that a manager expanded, where the list is the service's. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Manager hooks run on the managers' threads: the list is taken on the main thread. The list
     * a download-then-play request waits for is played; another copy of the service's own list
     * replaces it, keeping the current track.
     */
    private void adopt(final Playlist loaded) {
        // Posted to the main looper so the playlist and player fields change only on the main
        // thread, where onStartCommand also runs.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked first, so the list a request is waiting for is taken even when nothing
                // is playing.
                if (loaded.id.equals(pendingPlaylistId)) {
                    pendingPlaylistId = null;
                    setPlaylist(loaded);
                } else if (loaded != playlist && loaded.isSameAs(playlist) && loaded.size() > 0) {
                    // Finds the playing item in the new copy; if it moved from index 3 to 5, the
                    // new list points at 5, and if it is gone the old index is kept.
                    int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
                    loaded.setIndex(index >= 0 ? index : playlist.currentIndex());
                    // The mode and repeat setting carry over so the user's choice survives the
                    // reload.
                    loaded.mode = playlist.mode;
                    loaded.repeat = playlist.repeat;
                    setPlaylist(loaded);
                }
            }
        });
    }

    public void setRepeatMode(Playlist.RepeatMode repeat) {
        if (playlist != null) {
            playlist.repeat = repeat;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeat : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from a file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or that of the track a download-then-play request waits for. */
    public String getTitle() {
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        return currentItem != null ? currentItem.title : "";
    }

    /** The position in the current track in milliseconds, or -1 for none. */
    public int getPosition() {
        // getCurrentPosition is asked only of a prepared player; before that, or with no player,
        // -1 is returned.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1 where it is unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seek(int millis) {
        if (prepared) {
            // The broadcast carries the requested position, not the one the player settles on.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    private void play(int index) {
        // With no list, or an index the list has no item for, the current playback is left
        // untouched.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before a new one is built, so only one player holds audio
        // resources.
        release();
        playlist.setIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Ignores callbacks from a player that a later play or release has replaced.
                if (mediaPlayer != player) {
                    return;
                }
                prepared = true;
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mediaPlayer != player) {
                    return;
                }
                // When the list reports a next track, it is played; otherwise the service stops.
                if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                    play(playlist.currentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (mediaPlayer == player) {
                    fail(item);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion and move to the next track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder; a folder "music" and location "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.location);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                file.close();
                streaming = false;
            } else {
                String cached = cachedPath(item);
                player.setDataSource(cached != null ? cached : item.location);
                // Marked as streaming only when no downloaded copy was found.
                streaming = cached == null;
            }
            // The state and track broadcasts go out before prepareAsync, so screens show the new
            // title while it loads; onPrepared then starts playback.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /** The downloaded file of a remote track, where the audio cache has it. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.lookupMap(CACHE_FILE);
        // Only FILE tracks are looked up; the map must be registered, the key pinned to a path,
        // and that file still on disk, or else the URL is played.
        if (item.isDownloadable() && cache != null && cache.isCached(item.location)
                && new File(cache.getPath(item.location)).exists()) {
            return cache.getPath(item.location);
        }
        return null;
    }

    private void fail(AudioItem item) {
        stop();
        broadcastError(getString(R.string.unable_to_play_track, item.title));
    }

    private void resume() {
        // Without a prepared player, for example while the track is still preparing, resume does
        // nothing.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so getPosition and seek stop using a released one.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // Stopped removes the notification, and Paused leaves the foreground but keeps the
        // notification; Preparing and Playing rebuild it and stay in the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            // notification() reads playlist and currentItem, and play sets both before it enters
            // Preparing.
            startForeground(NOTIFICATION_ID, notification());
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    /** The ongoing notification; its tap reopens the screen that owns the playlist. */
    private Notification notification() {
        // The playlist's id is used as the class name of the screen to open, with an extra telling
        // that screen the tap came from the notification.
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentItem.title)
                .setContentText(playlist.name)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
