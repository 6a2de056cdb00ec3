/*
 * Drives the audio service through its started-service actions in Robolectric and checks what it
 * reports: the state, position, error and track broadcasts, its title, duration and current item,
 * and its foreground notification. setUp gives every media source a fixed five-second length,
 * except one that fails to open. It records the service's broadcasts through Services and reaches
 * the service instance through its binder. Each test then sends intents with send, or with
 * Services.start and await, and reads the result back from the recorded broadcasts. tearDown
 * destroys the services and unregisters the receivers, so no test sees another test's broadcasts.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The package name every action and extra key in these tests is built from.
     */
    private static final String PREFIX = "com.cytavel.djsenorita.senorita.";
    /**
     * The screen class that the notification's content intent must open; it is also the id given
     * to the playlist.
     */
    private static final String SCREEN = PREFIX + "Audio551263";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stands in for the system's service handling: it delivers the started intents and collects
     * the local broadcasts.
     */
    private final Services services = new Services();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track plays for five seconds, but the one at "broken", which cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Opening the "broken" source throws this IOException, which the error test depends on.
        ShadowMediaPlayer.addException(DataSource.toDataSource("broken"), new IOException("unreadable"));
        // This must run before any intent is sent, or the early broadcasts such as Preparing are
        // not recorded.
        services.record(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
                PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.ERROR");
        // The service comes from Services.get, so it is the same instance that send later hands
        // intents to.
        service = (AudioService) ((ServiceBinder<?>) services.get(AudioService.class).onBind(new Intent()))
                .serviceReference.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio551263/playlist_993708_245788_551263";
        builder.id = SCREEN;
        // The track tables come from the screen's four resource arrays: files, titles,
        // descriptions and types.
        playlist = builder.withResources(context, R.array.Audio551263_track_files, R.array.Audio551263_track_titles,
                R.array.Audio551263_track_descriptions, R.array.Audio551263_track_types).build();
    }

    @After
    public void tearDown() {
        services.stop();
    }

    /**
     * Starts the service with the action and a track index, then drains the main looper so that
     * all of its posted work and broadcasts finish before the test asserts; callers pass -1 when
     * the action takes no index.
     */
    private void send(String action, int index) {
        services.start(new Intent(action, null, context, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks every recorded broadcast and keeps the last state seen, so it returns the newest
     * state, or null if no state was ever broadcast.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : services.broadcasts) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(PREFIX + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playsPausesMovesSeeksAndStops() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // find returns the first match, so this checks that Preparing was announced before
        // Playing.
        assertEquals("Preparing", services.find(PREFIX + "broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals("Playing", lastState());
        assertEquals("Remote Tone C", service.getTitle());
        assertEquals(5000, service.getDuration());
        assertTrue(playlist.isPlayingIndex(1));
        // The saved intent inside the foreground notification's PendingIntent shows where tapping
        // the notification leads.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());

        // seek is called directly rather than through an intent, so the looper is idled by hand
        // before the position is read.
        service.seek(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, services.find(PREFIX + "broadcast.POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));

        // Next goes from 1 to 2; two Previous steps then return to 0, whose title is Bundled Tone
        // A.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.currentIndex());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Bundled Tone A", service.getCurrentItem().title);
        assertEquals("Playing", lastState());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        // 5100 ms is just past the 5000 ms duration, so each idleFor ends the playing track
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // ONE_TRACK replays index 3 rather than moving on.
        assertEquals(3, playlist.currentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // With repeat OFF the end of index 3 stops playback, so index 3 is the last track; under
        // ALL_TRACKS below, the same end wraps to 0.
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(0, playlist.currentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void aTrackThatCannotBePlayedIsAnError() {
        // A one-track playlist whose only location is the source set up to fail.
        Playlist broken = PlaylistTest.playlist(SCREEN, "broken");
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play broken",
                services.find(PREFIX + "broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheTrack() throws IOException {
        // Saves the playlist under the file name that the load intent below names.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio551263_playlist.json");
        PendingIntent load = PendingIntent.getService(context, 0,
                Audio551263_PlaylistManager.createLoadIntent(context, "Audio551263_playlist.json"), 0);
        // The service has no playlist set here, so playing must first run the load PendingIntent
        // and then pick track 1 from the list it loads.
        services.start(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio551263_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Remote Tone C")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", load));

        // await keeps delivering started intents and idling the looper until Playing appears,
        // because the load and the play take several rounds.
        services.await(() -> "Playing".equals(lastState()));
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(playlist.getLocation(1), service.getCurrentItem().location);
    }

    @Test
    public void everyManagerHandsOnTheListItExpanded() throws Exception {
        // The server serves files from stubs/server on port 18089, which the expansion reaches;
        // finally stops it even when an assertion fails.
        StandInServer server = new StandInServer(new File("stubs/server"), 18089);
        try {
            for (String screen : new String[] {"Audio551263", "Audio551264", "Audio551265", "Audio551266", "Audio551268"}) {
                // Each round starts the service on a two-track list, so a size of 5 can only come
                // from the manager's expanded list.
                service.setPlaylist(PlaylistTest.playlist(PREFIX + screen, "a", "b"));
                Class<?> manager = Class.forName(PREFIX + screen + "_PlaylistManager");
                // As the screen does: an empty list with the screen's id, filled from its arrays.
                manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                        .invoke(null, new Playlist.PlaylistBuilder(PREFIX + screen, screen).build());
                Intent expand = new Intent(PREFIX + screen + ".PlaylistManager.action.EXPAND", null, context, manager);
                String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
                String[] arrays = {"files", "titles", "descriptions", "types"};
                for (int i = 0; i < extras.length; i++) {
                    // Each resource id is read by reflection from the R.array field
                    // <screen>_track_<kind>, matching the extra of the same kind.
                    expand.putExtra(PREFIX + "PlaylistManager.extra." + extras[i] + "_RES_ID",
                            R.array.class.getField(screen + "_track_" + arrays[i]).getInt(null));
                }
                services.start(expand);
                services.await(() -> service.getPlaylist().size() == 5);
            }
        } finally {
            server.stop();
        }
    }
}
