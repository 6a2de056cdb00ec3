/*
 * Drives AudioCacheService from end to end: downloading from a StandInServer that serves files
 * from a temporary folder, deleting and cancelling, and saving, loading and merging its cache
 * files. setUp writes a track and an HTML page, resets the map registered under every cache file
 * name the tests use, starts recording the cache broadcasts, and takes the running service out of
 * the binder that onBind returns. Tests then act on that instance directly or through start
 * intents. Results arrive asynchronously, so tests wait on recorded broadcasts or conditions
 * through Services rather than checking at once. tearDown stops the services before the server.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix that every action, broadcast and extra name used in these intents starts
     * with.
     */
    private static final String PREFIX = "com.cytavel.djsenorita.senorita.";
    /**
     * Cache broadcast actions are this plus a name such as DOWNLOADED, ERROR or STATUS_CHANGE.
     */
    private static final String CACHE_BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * Body served as track.mp3; the download test compares the cached file with it as text.
     */
    private static final byte[] TRACK = "ID3 some audio bytes".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Services services = new Services();
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AudioCacheService cache;
    /**
     * URL of track.mp3 on the server; most tests download it and use it as the cache key.
     */
    private String url;

    @Before
    public void setUp() throws IOException {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(folder.getRoot().toPath().resolve("track.mp3"), TRACK);
        // page.html exists only for the failure test, which expects an HTML response to end in an
        // error mentioning text/html.
        Files.write(folder.getRoot().toPath().resolve("page.html"), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed, and tests only use URLs built by server.url, so the port actually
        // picked never matters.
        server = new StandInServer(folder.getRoot(), 0);
        url = server.url("/track.mp3");
        // Registering null under each name keeps maps registered by an earlier test from carrying
        // into this one.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", "Audio551263_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // Recording starts before any service work, because later waits and lookups only see what
        // was recorded.
        services.record(CACHE_BROADCAST + "STATUS_CHANGE", CACHE_BROADCAST + "ALREADY_IN_CACHE", CACHE_BROADCAST + "DOWNLOADING", CACHE_BROADCAST + "DOWNLOADED",
                CACHE_BROADCAST + "DELETED", CACHE_BROADCAST + "SAVED", CACHE_BROADCAST + "LOADED", CACHE_BROADCAST + "ERROR", PREFIX + "FileDownloader.broadcast.CANCELLED");
        // onBind returns a ServiceBinder whose serviceReference holds the running service; tests
        // call its methods directly from here on.
        cache = (AudioCacheService) ((ServiceBinder<?>) services.get(AudioCacheService.class).onBind(new Intent()))
                .serviceReference.get();
    }

    @After
    public void tearDown() {
        services.stop();
        server.stop();
    }

    /**
     * Collects, in broadcast order, the STATUS values of STATUS_CHANGE broadcasts whose FILE extra
     * equals the key; a key never reported gives an empty list.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : services.broadcasts) {
            if ((CACHE_BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Fails at once if download refuses the URL, otherwise waits for DOWNLOADED and returns the
     * cached path from its TO_PATH extra.
     */
    private String download() {
        assertTrue(cache.download(url));
        return services.awaitBroadcast(CACHE_BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    }

    @Test
    public void downloadsIntoTheMapsPathWithItsStatesAndNotification() throws IOException {
        String path = download();

        assertEquals(path, cache.getPath(url));
        assertEquals(new String(TRACK, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // The DOWNLOADING broadcast already names the same target path that DOWNLOADED reports.
        assertEquals(path, services.find(CACHE_BROADCAST + "DOWNLOADING").getStringExtra(PREFIX + "extra.TO_PATH"));
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download leaves its item pinned.
        assertTrue(item.pinned);
        List<String> statuses = statuses(url);
        assertTrue(statuses.toString(), statuses.indexOf("QUEUED") < statuses.indexOf("DOWNLOADING"));
        // lastIndexOf is used for DOWNLOADED so the order holds even if that state is reported
        // more than once.
        assertTrue(statuses.toString(), statuses.indexOf("DOWNLOADING") < statuses.lastIndexOf("DOWNLOADED"));
        // The service ran in the foreground under the download notification id and has left the
        // foreground once done.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentOnceWhenTheFileIsThereEvenIfAlreadyCached() {
        final int[] plays = {0};
        // Counts PLAY broadcasts; the PendingIntent given as AUTOPLAY_INTENT is what sends them.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays[0]++;
            }
        }, new IntentFilter("test.PLAY"));
        Intent request = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), 0));

        // The first request downloads the file, and after DOWNLOADED the count must reach exactly
        // 1.
        services.start(request);
        services.awaitBroadcast(CACHE_BROADCAST + "DOWNLOADED");
        services.await(() -> plays[0] == 1);

        // The same request again finds the file cached, yet must still fire the autoplay intent
        // once more, raising the count to 2.
        services.start(request);
        services.awaitBroadcast(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        services.await(() -> plays[0] == 2);
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() {
        String path = download();

        // download still returns true for a URL that is already cached.
        assertTrue(cache.download(url));
        // A cached URL starts no service; an ALREADY_IN_CACHE broadcast with the same path is sent
        // instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(path, services.awaitBroadcast(CACHE_BROADCAST + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws IOException {
        int closedPort;
        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening, which
        // makes the connection failure below.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each pair is a URL and a fragment of the expected error text: a 404, an HTML content
        // type, and a refused connection matched by onnect so either capitalisation passes.
        String[][] failures = {
                {server.url("/missing.mp3"), "404"},
                {server.url("/page.html"), "text/html"},
                {"http://localhost:" + closedPort + "/track.mp3", "onnect"}};
        for (final String[] failure : failures) {
            // ERROR broadcasts are counted before each try, so the wait below is ended only by the
            // new one.
            final int errors = services.count(CACHE_BROADCAST + "ERROR");
            assertTrue(cache.download(failure[0]));
            services.await(() -> services.count(CACHE_BROADCAST + "ERROR") > errors);

            // The latest recorded broadcast is taken as that error, and its message is read from
            // the FILE extra.
            String message = services.broadcasts.get(services.broadcasts.size() - 1).getStringExtra(PREFIX + "extra.FILE");
            assertTrue(message, message.contains(failure[1]));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(failure[0]).state);
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancellingARunningDownloadEndsIt() {
        // The test relies on /live still being in progress when cancelDownload is called, which
        // the wait for DOWNLOADING makes sure of.
        final String live = server.url("/live");
        assertTrue(cache.download(live));
        services.await(() -> cache.getItem(live).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(live);
        // Cancellation is announced by FileDownloader's CANCELLED broadcast carrying the URL as
        // FROM_URI; the item then goes to CANCELLED and no file is left at its path.
        assertEquals(live, services.awaitBroadcast(PREFIX + "FileDownloader.broadcast.CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        services.await(() -> cache.getItem(live).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(live)).exists());
    }

    @Test
    public void deletesACachedFileOrReportsWhyNot() throws IOException {
        String path = download();

        // DELETE sent as a start intent removes the file, unpins the item and sets it back to
        // READY.
        services.start(new Intent(PREFIX + "AudioCache.action.DELETE", null, context, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
        assertEquals(path, services.awaitBroadcast(CACHE_BROADCAST + "DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(url).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);

        // A non-empty folder where the file was cannot be deleted.
        cache.setPinned(url, true);
        assertTrue(new File(path, "inside").mkdirs());
        // deleteFromCache still returns true here; the failure shows only as an ERROR broadcast
        // whose message is unable_to_delete_file filled with the path.
        assertTrue(cache.deleteFromCache(url));
        Intent error = services.awaitBroadcast(CACHE_BROADCAST + "ERROR");
        assertEquals(context.getString(R.string.unable_to_delete_file, path), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    /**
     * Asks the service, through a SAVE_CACHE start intent, to write the named cache file; with
     * onlyIfChanged set, the tests below expect it to skip the write unless something changed
     * since the last save.
     */
    private void save(String name, boolean onlyIfChanged) {
        services.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", name)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", onlyIfChanged));
    }

    @Test
    public void savedCacheFilesLoadIntoAnotherService() {
        // The map is bound to audio_cache.dat before downloading, so the finished entry is part of
        // what gets saved there.
        cache.setCurrentFile("audio_cache.dat");
        String path = download();
        save("audio_cache.dat", false);
        services.await(() -> services.count(CACHE_BROADCAST + "SAVED") == 1);

        // Dropping the registered map means the second service has to take the entry from the
        // saved file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // A second service, built directly rather than through Services, so the test destroys it
        // itself.
        final AudioCacheService other = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        other.setCurrentFile("audio_cache.dat");
        // Loading is asynchronous, so the test waits for the entry to appear before checking its
        // path and state.
        services.await(() -> other.isCached(url));
        assertEquals(path, other.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItem(url).state);
        other.onDestroy();
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws InterruptedException {
        cache.setCurrentFile("audio_cache.dat");
        // A change made before the first save, so the first ONLY_IF_CHANGED save does write.
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        save("audio_cache.dat", true);
        services.await(() -> services.count(CACHE_BROADCAST + "SAVED") == 1);

        save("audio_cache.dat", true);
        // Nothing has changed since that save, so this request starts no service at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Changes are told from saves by their time in milliseconds.
        Thread.sleep(2);
        cache.setStatus(url, CacheItem.CacheState.READY);
        save("audio_cache.dat", true);
        services.await(() -> services.count(CACHE_BROADCAST + "SAVED") == 2);
    }

    @Test
    public void switchingFilesKeepsEachFilesEntries() {
        // An entry made before any file is chosen ends up in the first file that is chosen.
        cache.setStatus("early", CacheItem.CacheState.QUEUED);
        cache.setCurrentFile("a.dat");
        assertTrue("the first file takes the map in memory", cache.isRegistered("early"));
        cache.setStatus("first", CacheItem.CacheState.QUEUED);

        // After switching, only b.dat's entries are visible; a.dat's are kept aside, not lost, as
        // switching back shows.
        cache.setCurrentFile("b.dat");
        assertFalse(cache.isRegistered("first"));
        cache.setStatus("second", CacheItem.CacheState.QUEUED);

        cache.setCurrentFile("a.dat");
        assertTrue(cache.isRegistered("first"));
        assertFalse(cache.isRegistered("second"));
    }

    @Test
    public void mergesAScreensFileOnceAndDeletesIt() throws IOException {
        // A separate map writes a screen's own cache file into the app's files folder, standing
        // where such a screen would leave it.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setStatus("screen track", CacheItem.CacheState.DOWNLOADED);
        final File file = context.getFileStreamPath("Audio551263_cache.dat");
        screen.write(file);
        cache.setCurrentFile("audio_cache.dat");

        // Merging reads the file, announces LOADED, adds its entries to the current map and then
        // deletes the file.
        cache.mergeCacheFile("Audio551263_cache.dat");
        services.awaitBroadcast(CACHE_BROADCAST + "LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("screen track").state);
        services.await(() -> !file.exists());

        // A second merge of the same name starts no service, since that file was already merged.
        cache.mergeCacheFile("Audio551263_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aMissingScreenFileIsNotTriedAgain() {
        cache.setCurrentFile("audio_cache.dat");
        // Lets the work started by setCurrentFile be handled first, so the started-service checks
        // below see only what the merge does.
        services.deliver();
        services.await(() -> true);

        cache.mergeCacheFile("Audio551263_cache.dat");
        // No file exists under this name, yet the first try still starts the service, which then
        // records notfound_ plus the name in the AudioCacheService preferences.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        services.await(() -> context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio551263_cache.dat", false));

        // Once that flag is set, a later merge of the same name starts nothing.
        cache.mergeCacheFile("Audio551263_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDownloadFinishedForAnotherFileIsRecordedThere() throws IOException {
        // The download starts while a.dat is current and finishes after the switch to b.dat, so
        // its result must go to a.dat and not into b.dat's map.
        cache.setCurrentFile("a.dat");
        assertTrue(cache.download(url));
        cache.setCurrentFile("b.dat");

        String path = services.awaitBroadcast(CACHE_BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertFalse(cache.isRegistered(url));
        // a.dat is read back from disk to prove the finished entry was written there.
        AudioCacheMap saved = AudioCacheMap.read(context.getFileStreamPath("a.dat"));
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
