/*
 * Checks AudioCacheMap on its own, with no service around it: merging another map into one and
 * reading a malformed saved file. The merge test gives both maps an entry under the same key, the
 * local one pinned and backed by a real temporary file, then checks which values win and what the
 * delete callback saw. The read test writes a single bad line and expects read to fail.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergedItemsWinAndTheFileTheyReplaceIsDeleted() throws IOException {
        final List<String> deleted = new ArrayList<String>();
        // The callback records each call as key, path and flag, so the last assertion can demand
        // exactly one call, for the replaced file with the flag true.
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDelete(String key, String path, boolean done) {
                deleted.add(key + " " + path + " " + done);
            }
        });
        File old = folder.newFile("old.tmp");
        map.setPath("both", old.getPath());
        map.setPinned("both", true);
        map.setStatus("mine", CacheItem.CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("both", "/new.tmp");
        other.setStatus("both", CacheItem.CacheState.QUEUED);

        map.mergeFrom(other);

        assertEquals("/new.tmp", map.getPath("both"));
        assertFalse(map.isCached("both"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("both"));
        // A key held only by this map is left as it was by the merge.
        assertEquals(CacheItem.CacheState.READY, map.getStatus("mine"));
        assertFalse(old.exists());
        assertEquals("[both " + old.getPath() + " true]", deleted.toString());
    }

    @Test
    public void aBrokenCacheFileIsAnError() throws IOException {
        File file = folder.newFile("broken.dat");
        // The state column holds a name that is no CacheState, so read must throw an IOException
        // whose message names the key.
        java.nio.file.Files.write(file.toPath(), "key\tNO_SUCH_STATE\tfalse\t0\t\n".getBytes());
        try {
            AudioCacheMap.read(file);
            throw new AssertionError("read a broken file");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("key"));
        }
    }
}
