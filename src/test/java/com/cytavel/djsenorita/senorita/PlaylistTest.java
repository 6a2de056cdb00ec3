/*
 * Tests Playlist on its own: how next and previous move under each repeat and advance mode, that
 * shuffle visits each track once, how identity and content comparisons differ, that saving and
 * loading keep the fields, and that cancelling stops an expansion. The static playlist helper is
 * also used by AudioServiceTest to build small lists whose locations double as titles and
 * descriptions.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds an id-named playlist titled Tracks, in which each location is also the track's title
     * and description and every type is "file"; with no locations the playlist is empty.
     */
    static Playlist playlist(String id, String... locations) {
        String[] types = new String[locations.length];
        java.util.Arrays.fill(types, "file");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tracks");
        builder.key = id + "/playlist";
        return builder.addTracks(locations, locations, locations, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("p", "a", "b", "c");
        // Index 2 is the last of three tracks, so every move below starts at the edge of the list.
        list.setIndex(2);
        assertFalse("a track ending the list stops", list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.currentIndex());
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals("a manual move starts over", 0, list.currentIndex());
        list.previous();
        assertEquals("before the first comes the last", 2, list.currentIndex());

        list.repeat = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.currentIndex());

        list.repeat = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("an ended track repeats", 0, list.currentIndex());
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals("the user still moves on", 1, list.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e");
        list.setIndex(3);
        list.mode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffling from index 3 must keep track 3 current and schedule the other four after it.
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.currentIndex());
        // Automatic next returns false once the shuffled order runs out; a set add that fails
        // means an index came back.
        while (list.next(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue("played twice: " + list.currentIndex(), played.add(list.currentIndex()));
        }
        assertEquals(5, played.size());

        Playlist same = playlist("p", "a", "b", "c", "d", "e");
        // matches depends on the play order: the shuffled list fails it, and the same list in
        // sequential mode passes.
        assertFalse("another order does not match", same.matches(list));
        list.mode = Playlist.PlaylistMode.SEQUENTIAL;
        assertTrue(same.matches(list));
    }

    @Test
    public void identityAndContentComparisons() {
        Playlist list = playlist("p", "a", "b");
        assertFalse(list.isSameAs(null));
        assertFalse(list.isEqualTo(null));
        assertTrue(list.isEqualTo(playlist("p", "a", "b")));
        Playlist changed = playlist("p", "a", "c");
        // isSameAs looks only at the id, so changed tracks still count as the same list, while
        // isEqualTo also compares the tracks.
        assertTrue(list.isSameAs(changed));
        assertFalse(list.isEqualTo(changed));
        assertFalse(list.isSameAs(playlist("q", "a", "b")));
    }

    @Test
    public void savedPlaylistsLoadBackWithTheirExpansionTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = playlist("p", "a", "b");
        list.date = "2026-12-01";
        list.repeat = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(list).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isEqualTo(list));
        assertEquals("2026-12-01", loaded.date);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeat);
        // The loader's timestamp is the expandedTime saved with the list.
        assertEquals(list.expandedTime, loader.timestamp);

        // Saved again later, it keeps the time it was expanded.
        new Playlist.PlaylistLoader(loaded).save(context, "list.json");
        Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
        again.load(context, "list.json");
        assertEquals(list.expandedTime, again.timestamp);
        assertTrue(new File(context.getFilesDir(), "list.json").exists());
    }

    @Test
    public void cancellingStopsARunningExpansion() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/server"), 0);
        try {
            // An endless stream taken for a playlist keeps the expansion running until cancelled.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "Tracks");
            // A single entry of type "playlist" that points at /live, so the builder treats the
            // stream as a list to expand.
            final String[] entry = {server.url("/live")};
            Thread expansion = new Thread(() -> builder.addTracks(entry, entry, entry, new String[] {"playlist"}));
            expansion.start();
            long deadline = System.currentTimeMillis() + 5000;
            // Waits up to five seconds for the expansion to start; cancel is sent even if it never
            // does.
            while (!builder.isRunning() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            builder.cancel();
            // Bounded join: if cancel has no effect, the test fails on isAlive instead of hanging.
            expansion.join(5000);
            assertFalse(expansion.isAlive());
            assertTrue(builder.isCancelled());
        } finally {
            server.stop();
        }
    }
}
