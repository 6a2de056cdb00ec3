/*
 * Drives Audio551263_PlaylistManager through its intent actions under Robolectric and checks the
 * broadcasts it sends and the state it leaves. The Services helper records broadcasts of the
 * listed actions. run starts one intent, waits for a broadcast beyond the count taken before, and
 * returns that first new one. The tests cover loading a missing, fresh, stale or corrupt file,
 * expanding a stored playlist from resource arrays against a local server, and saving with an
 * empty file name. The current playlist is a static on the manager, so each step sets or clears it
 * as needed.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio551263PlaylistManagerTest {

    /**
     * Action and broadcast names are built from this prefix, for example MANAGER_PREFIX +
     * "action.LOAD".
     */
    private static final String MANAGER_PREFIX = "com.cytavel.djsenorita.senorita.Audio551263.PlaylistManager.";
    /**
     * Extras carry a separate prefix from the actions.
     */
    private static final String EXTRA_PREFIX = "com.cytavel.djsenorita.senorita.PlaylistManager.extra.";
    private static final String FILE = "Audio551263_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Services services = new Services();

    public Audio551263PlaylistManagerTest() {
        // Recording starts in the constructor, so it is in place before any intent runs. The list
        // grows across a test, so indexes are taken relative to its size.
        services.record(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED", MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED", MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED", MANAGER_PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Stops whatever the Services helper started, after every test.
        services.stop();
    }

    private Intent intent(String action) {
        // Every action names the same file, so load, save and expand steps in one test share it.
        return new Intent(MANAGER_PREFIX + "action." + action, null, context, Audio551263_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILENAME", FILE);
    }

    /** Runs an action and returns the first broadcast it sends. */
    private Intent run(Intent intent) {
        // Counting before the start means a broadcast from an earlier step is never mistaken for
        // this step's.
        final int before = services.broadcasts.size();
        services.start(intent);
        services.await(() -> services.broadcasts.size() > before);
        return services.broadcasts.get(before);
    }

    private Intent load() {
        // The max age is one day (86,400,000 ms); a file expanded longer ago than that loads as
        // STALE.
        return run(intent("LOAD").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L));
    }

    @Test
    public void loadsAFreshFileAndTellsWhyOthersDoNot() throws IOException {
        // With no file yet, the first load fails.
        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", load().getAction());
        // get(0) is that failure broadcast, since it is the first of this test.
        assertEquals("NOT_FOUND", services.broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "STATUS"));

        Playlist list = PlaylistTest.playlist("com.cytavel.djsenorita.senorita.Audio551263", "a", "b");
        Audio551263_PlaylistManager.setCurrentPlaylist(list);
        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED", run(intent("SAVE")).getAction());
        // Clearing the static playlist before loading shows that the loaded playlist comes from
        // the file.
        Audio551263_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = load();
        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(list.id, loaded.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
        assertTrue(Audio551263_PlaylistManager.getCurrentPlaylist().isEqualTo(list));
        assertEquals(PlaylistStatus.FRESH, Audio551263_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // Two days old against a one-day max age, so the next load reports STALE.
        list.expandedTime = System.currentTimeMillis() - 2 * 86400000L;
        // Saved directly through PlaylistLoader, without going through the manager.
        new Playlist.PlaylistLoader(list).save(context, FILE);
        assertEquals("STALE", load().getStringExtra(EXTRA_PREFIX + "STATUS"));

        // Overwrites the file with text that is not JSON, so the next load reports ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(FILE))) {
            out.write("{ not json".getBytes());
        }
        assertEquals("ERROR_LOADING", load().getStringExtra(EXTRA_PREFIX + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio551263_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // After a failed load the manager no longer reports itself busy.
        assertFalse(Audio551263_PlaylistManager.isBusyLoading(RuntimeEnvironment.getApplication()));
    }

    private Intent expand() {
        Playlist.PlaylistBuilder target = new Playlist.PlaylistBuilder(context);
        // Only key and id are set here; expanding fills in the tracks from the resource arrays
        // named in the intent.
        target.key = "Audio551263/playlist_993708_245788_551263";
        target.id = "com.cytavel.djsenorita.senorita.Audio551263";
        Audio551263_PlaylistManager.setCurrentPlaylist(target.build());
        return run(intent("EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio551263_track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio551263_track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio551263_track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio551263_track_types)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandsTheRemotePlaylistAndSavesTheResult() throws IOException {
        // Serves the files under stubs/server on port 18089 for the remote tracks.
        StandInServer server = new StandInServer(new File("stubs/server"), 18089);
        try {
            assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED", expand().getAction());
            Playlist expanded = Audio551263_PlaylistManager.getCurrentPlaylist();
            assertEquals(5, expanded.size());
            // Index 0 keeps a bare asset name, while index 3 becomes a URL on the local server and
            // index 4 is typed as a live stream.
            assertEquals("tone.wav", expanded.getLocation(0));
            assertEquals(server.url("/track2.wav"), expanded.getLocation(3));
            assertEquals("Remote Tone E", expanded.getItem(3).title);
            assertTrue(expanded.getItem(4).type.isLiveStream());
            // The save broadcast follows the expand broadcast, so it is awaited on its own before
            // the file is checked.
            services.awaitBroadcast(MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
            assertTrue(context.getFileStreamPath(FILE).exists());
        } finally {
            server.stop();
        }

        // With the server stopped, the same expansion fails and reports ERROR_EXPANDING.
        Intent error = expand();
        assertEquals(MANAGER_PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA_PREFIX + "STATUS"));
    }

    @Test
    public void savingWithoutANameIsAnError() {
        Audio551263_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("p", "a"));
        // An empty FILENAME replaces the one intent() sets, under the same key.
        Intent error = run(intent("SAVE").putExtra(EXTRA_PREFIX + "FILENAME", ""));
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_PREFIX + "STATUS"));
        assertNotNull(error);
    }
}
