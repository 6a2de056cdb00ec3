/*
 * Drives one audio screen the way a user would: it opens the screen from MainActivity's list, then
 * plays, shares, shows track info, sets sounds, and restarts or rotates the screen, checking its
 * text, dialogs, toasts and started intents. setUp serves the stubs folder on a fixed port,
 * records the screen's PLAYLIST_SAVED broadcast, and has Services answer the screen's bindings to
 * AudioService and AudioCacheService with real instances. Whenever the activity is rebuilt the
 * screen field is replaced, so helpers always look it up afresh. Playlists, playback and track
 * info arrive asynchronously, so most steps wait through Services.await. Subclasses supply only
 * the screen class and the answers that differ between screens.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What an audio screen does, run from the launcher on the screen's own playlist. Each screen's
 * test names the screen; the five screens are one screen written five ways.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {


    private final Context context = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private StandInServer server;
    /**
     * Owns the current activity's lifecycle; tearDown destroys through it whatever screen a test
     * left open, and restart replaces it.
     */
    private ActivityController<? extends AndromoActivity> controller;
    /**
     * Always the controller's current activity; it must be reassigned after every rebuild or
     * recreate, or helpers would read a destroyed screen.
     */
    private AndromoActivity screen;

    /** The screen, such as Audio551263. */
    abstract Class<? extends AndromoActivity> screenClass();

    /** How the screen shares a track titled Lost Tone with album LP, artist Band and year 1999. */
    abstract String taggedListeningText();

    /**
     * Whether a track whose bundled file is missing shows its own title as its info; otherwise
     * the screen says that it has none.
     */
    boolean missingAssetShowsItsTitle() {
        // By default the screen reports that it has no info for a track whose asset is missing.
        return false;
    }

    private String name() {
        // A simple class name such as Audio551263; the launcher lists it with a space after Audio,
        // and the bundled asset folder and saved playlist file are named after it.
        return screenClass().getSimpleName();
    }

    private String saved() {
        // Action of the broadcast the screen's playlist manager sends after saving its playlist;
        // restart waits for a new one before reopening.
        return "com.cytavel.djsenorita.senorita." + name() + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the player opens reports a duration of 5000 ms, which the controls show as
        // 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The port is fixed because expected share texts and registered metadata contain the
        // server's URL with this port.
        server = new StandInServer(new File("stubs/server"), 18089);
        services.record(saved());
        // Binding requests from the screen are answered by these services, so the screen talks to
        // real instances that the tests can also read.
        services.serveBinding(AudioService.class, "com.cytavel.djsenorita.senorita.audio.action.START");
        services.serveBinding(AudioCacheService.class, null);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView entries = (ListView) launcher.findViewById(R.id.screens);
        for (int i = 0; i < entries.getCount(); i++) {
            // Clicks the launcher row labelled like the screen, its name with a space after Audio;
            // with no matching row, the started-activity check below fails.
            if (entries.getItemAtPosition(i).equals(name().replace("Audio", "Audio "))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass().getName(), open.getComponent().getClassName());
        // The screen is built from the launcher's own intent, so any extras the launcher adds
        // reach it as in the app.
        controller = Robolectric.buildActivity(screenClass(), open).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.stop();
        server.stop();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndExpandsItsPlaylist() {
        // The action bar title is the launcher label, such as Audio 551263.
        assertEquals(name().replace("Audio", "Audio "), screen.getSupportActionBar().getTitle().toString());
        waitForRows();
    }

    /** Waits until the expanded playlist shows: its three tracks and the two its remote list adds. */
    private void waitForRows() {
        services.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    private void tapRow(int position) {
        // Waits for the row to be laid out, since the recycler binds rows only after the adapter
        // has filled.
        services.await(() -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** The options menu, as the toolbar shows it. */
    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) {
        // Draining the main looper afterwards makes any work the action posted finish before the
        // test checks.
        menu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioService service() {
        // The AudioService instance that Services bound to the screen.
        return services.get(AudioService.class);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        waitForRows();
        MenuItem refresh = menu().findItem(R.id.refresh);
        // The refresh item shows its action view, the spinner, while the playlist expands again,
        // and collapses it when the work is done.
        select(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        services.await(() -> !refresh.isActionViewExpanded());
        // The expanded playlist is then saved.
        services.await(() -> "SAVED".equals(screen.getSharedPreferences(
                "com.cytavel.djsenorita.senorita." + name() + ".PlaylistManager", 0).getString("STATUS", null)));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        waitForRows();
        // Row 1 is the first track added by the remote list, titled Remote Tone C; row 0 is the
        // bundled track and row 2 the live stream.
        tapRow(1);
        services.await(() -> service().isPlaying());
        assertEquals("Remote Tone C", text(R.id.track_title));
        // The total time is the 5000 ms duration set in setUp.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        services.await(() -> service().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time is hidden (INVISIBLE, keeping its space), and it shows
        // again once playing resumes.
        services.await(() -> time.getVisibility() == View.INVISIBLE);
        click(R.id.play);
        services.await(() -> service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next moves on to row 2, Live Silence, and prev comes back to row 1.
        click(R.id.next);
        services.await(() -> "Live Silence".equals(text(R.id.track_title)));
        click(R.id.prev);
        services.await(() -> "Remote Tone C".equals(text(R.id.track_title)));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 2000 ms; draining the looper lets the seek reach the service
        // before the position is checked.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop is offered in the options menu, and once stopped the play button is visible again.
        select(R.id.stop);
        services.await(() -> service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The item of a row's context menu with the given title, made as a long press makes it. */
    private MenuItem contextItem(int position, int title) {
        services.await(() -> list().findViewHolderForAdapterPosition(position) != null);
        // A fresh ContextMenuBuilder is filled by the row's own createContextMenu and searched by
        // the item's title text.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        // Null means the row offers no item with that title; one test relies on this to see that
        // the ringtone item is gone.
        return null;
    }

    private void choose(int position, int title) {
        // The selection must be handled (true), and the looper is drained so dialogs, toasts and
        // started activities exist when the test checks them.
        assertTrue(screen.onContextItemSelected(contextItem(position, title)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sharedText() {
        // Each call consumes one started activity, which must be a SEND intent; its text is
        // returned.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void restart() {
        restart(() -> { });
    }

    /** Closes the screen and, once its playlist is saved and the step has run, opens it again. */
    private void restart(Runnable between) {
        // The intent is kept so the screen reopens exactly as the launcher opened it.
        Intent intent = screen.getIntent();
        // Saves are counted before closing, so the wait below needs a new save caused by this
        // close.
        final int saved = services.count(saved());
        controller.pause().stop().destroy();
        services.await(() -> services.count(saved()) > saved);
        between.run();
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        screen = controller.get();
    }

    @Test
    public void shuffleAndRepeatSwitchAndAreKeptForTheNextStart() {
        waitForRows();
        // The indicators switch modes in place and announce the new mode by toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Repeat is then set to all through the menu, replacing the repeat-one mode the indicator
        // chose.
        select(R.id.repeat_mode_all);

        restart();
        waitForRows();
        // onPrepareOptionsMenu is called by hand so the checked items reflect the modes restored
        // after the restart.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        select(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() {
        waitForRows();
        select(R.id.share);
        assertEquals("with nothing played, the theme colour", "Listening to #FFA000", sharedText());

        tapRow(1);
        services.await(() -> service().isPlaying());
        select(R.id.share);
        // Once a remote track plays, share uses its title followed by its URL.
        assertEquals("Listening to Remote Tone C http://localhost:18089/track1.wav", sharedText());

        // The context menu shares the chosen row, here the bundled track at row 0 rather than the
        // one playing; a bundled track is shared by title only.
        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled Tone A", sharedText());
    }

    private TextView infoView(int id) {
        // Reads a view from the latest dialog, which callers expect to be the info dialog.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Closes the info dialog. Android prepares a managed dialog again each time it shows it, but
     * Robolectric only when it creates it, so the dialog is removed here.
     */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    /** Asks for a row's track info and waits for its dialog. */
    private void trackInfo(int position) {
        choose(position, R.string.audio_context_menu_track_info);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsTheLiveStreamsStatusAndTheTagsOfAFile() {
        waitForRows();
        // Row 2 is the live stream: a ProgressDialog shows first while its status is fetched, then
        // the info AlertDialog replaces it.
        assertTrue(screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Live Silence\n\nLive Silence", infoView(R.id.title_text).getText().toString());
        // The status text reports listener counts fetched from the server for the stream.
        assertTrue(infoView(R.id.shoutcast_text).getText().toString().contains("Listeners: 0 of 0"));
        closeInfo();

        String remote = "http://localhost:18089/track1.wav";
        // Metadata is registered for the remote URL before asking for its info; no album is given,
        // so the album line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        trackInfo(1);
        assertEquals("Stand-in Band", infoView(R.id.artist_text).getText().toString());
        assertEquals("2026", infoView(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoView(R.id.album_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusFailedIsNotFetchedAgain() throws IOException {
        waitForRows();
        // With the server stopped, fetching the stream status fails and the info hides the status
        // text.
        server.stop();
        trackInfo(2);
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // A new server on the same port is running, yet the stream's status is not fetched again
        // after the earlier failure.
        server = new StandInServer(new File("stubs/server"), 18089);
        trackInfo(2);
        assertEquals("the running server is not asked", View.GONE, infoView(R.id.shoutcast_text).getVisibility());
    }

    /** Gives or takes the app's right to change system settings. */
    private void allowWriteSettings(boolean allowed) {
        // Refusal uses MODE_ERRORED so the screen sees the right as not granted.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The next activity the screen started for a result with the given action. */
    private ShadowActivity.IntentForResult startedForResult(String action) {
        ShadowActivity.IntentForResult started;
        // Skips, and consumes, earlier activities started for a result until one has the action;
        // fails when none has it.
        do {
            started = shadowOf(screen).getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        assertTrue("nothing started for " + action, started != null);
        return started;
    }

    /** Answers the screen's storage permission request, with its request code, as the system does. */
    private void answerStoragePermission(int requestCode, int result) {
        ShadowActivity.IntentForResult request = startedForResult("android.content.pm.action.REQUEST_PERMISSIONS");
        assertEquals(requestCode, request.requestCode);
        // The answer comes back as the result of the system permission request, with permission
        // names and results in its extras; the request code must be the one the screen used.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void setsATrackAsRingtoneOnceThePermissionsAreGiven() throws IOException {
        waitForRows();
        // Write settings is refused first, so confirming the dialog sends the user to the system
        // settings screen, started with request code 50.
        allowWriteSettings(false);
        services.record("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
        choose(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = startedForResult(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        assertEquals(50, settings.requestCode);

        // Once the right is given, the settings result comes back, then storage permission is
        // granted and answered with request code 1.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(1, PackageManager.PERMISSION_GRANTED);

        // The ringtone is set by a service that reports by broadcast; the default ringtone then
        // points to a copy of the screen's tone.wav asset, compared by available byte count.
        services.awaitBroadcast("com.cytavel.djsenorita.senorita.SetRingtoneService.RINGTONE_SET");
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = screen.getContentResolver().openInputStream(ringtone);
             InputStream asset = screen.getAssets().open(name() + "/tone.wav")) {
            assertEquals(asset.available(), copy.available());
        }
    }

    @Test
    public void permissionRequestCodesAndResultsDecideWhatIsSet() {
        waitForRows();
        allowWriteSettings(true);
        // Alarm sound asks for storage with request code 3; a denial starts no service.
        choose(0, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(3, PackageManager.PERMISSION_DENIED);
        assertNull("a denial sets nothing", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        choose(0, R.string.audio_context_menu_ringtone);
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type on the device, granting storage for the ringtone ends in a toast, and
        // the ringtone item no longer appears in the context menu.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStoragePermission(1, PackageManager.PERMISSION_GRANTED);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull("without a phone radio no ringtone is offered", contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void liveStreamsAndMissingStorageAreRefused() {
        waitForRows();
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream, refused as a sound even with both rights given.
        choose(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, a bundled track is refused as a sound too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Without external storage no alarm sound can be set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listeningTextsFollowTheTagsAndAMissingAssetHasNoInfo() {
        waitForRows();
        restart(() -> {
            // While the screen is closed, a three-track playlist is saved under the screen's
            // playlist file: a missing asset carrying title, album, artist and year, a file with a
            // title and year, and a file with no title at all.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screenClass().getName(), "Saved");
            String remote = "http://localhost:18089/track1.wav";
            Playlist saved = builder.addTracks(new String[] {"missing.wav", remote, remote + "?again"},
                    new String[] {"Lost Tone", "Song", ""}, new String[] {"", "", ""},
                    new String[] {"asset", "file", "file"}).build();
            saved.getItem(0).album = "LP";
            saved.getItem(0).artist = "Band";
            saved.getItem(0).year = "1999";
            saved.getItem(1).year = "2001";
            try {
                new Playlist.PlaylistLoader(saved).save(context, name() + "_playlist.json");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The reopened screen shows exactly the three saved tracks, so the saved file replaced the
        // expanded default playlist.
        services.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);

        choose(0, R.string.audio_context_menu_share);
        // The tag order of the first track's text is what differs between screens.
        assertEquals(taggedListeningText(), sharedText());
        choose(1, R.string.audio_context_menu_share);
        // A track with no title is shared as its URL alone, and a year alone follows the title in
        // brackets.
        assertEquals("Listening to Song (2001) http://localhost:18089/track1.wav", sharedText());
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to http://localhost:18089/track1.wav?again", sharedText());

        choose(0, R.string.audio_context_menu_track_info);
        // The missing asset's info depends on the screen: either a dialog titled Lost Tone, or a
        // toast and no AlertDialog.
        if (missingAssetShowsItsTitle()) {
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Lost Tone", infoView(R.id.title_text).getText().toString());
        } else {
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
    }

    @Test
    public void gotoCurrentTrackUpAndRotation() {
        waitForRows();
        select(R.id.goto_current_track);
        // Before anything has played there is no current track to go to, only a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        tapRow(1);
        services.await(() -> service().isPlaying());
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18089/track1.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        trackInfo(1);
        // Recreating the activity while the info dialog shows must bring the dialog back with the
        // same album text, and the playing title back in the controls.
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Stand-in Album", infoView(R.id.album_text).getText().toString());
        services.await(() -> "Remote Tone C".equals(text(R.id.track_title)));

        // Turned again while a bundled track's info is still being read. Android shows the
        // progress dialog again at once, before the playlist is back; Robolectric keeps no
        // managed dialogs, so the test shows it.
        closeInfo();
        assertTrue(screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info)));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // startsWith is used because the bundled track's title text can carry more after the
        // title.
        assertTrue(infoView(R.id.title_text).getText().toString().startsWith("Bundled Tone A"));

        // Home in the action bar goes up to MainActivity and finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
