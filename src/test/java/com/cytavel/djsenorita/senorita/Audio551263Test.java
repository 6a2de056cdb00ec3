package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.app.ProgressDialog;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio551263Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private StandInServer server;
    private ActivityController<Audio551263> controller;
    private Audio551263 screen;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        server = new StandInServer(new File("stubs/server"), 18089);
        services.serveBinding(AudioService.class, "com.cytavel.djsenorita.senorita.audio.action.START");
        services.serveBinding(AudioCacheService.class, null);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView entries = (ListView) launcher.findViewById(R.id.screens);
        shadowOf(entries).performItemClick(0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio551263.class, open).setup();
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
        assertEquals("Audio 551263", screen.getSupportActionBar().getTitle().toString());
        waitForRows();
    }

    /** Waits until the expanded playlist shows: its three tracks and the two its remote list adds. */
    private void waitForRows() {
        services.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    private void tapRow(int position) {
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
        menu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioService service() {
        return services.get(AudioService.class);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        waitForRows();
        MenuItem refresh = menu().findItem(R.id.refresh);
        select(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        services.await(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio551263_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        waitForRows();
        tapRow(1);
        services.await(() -> service().isPlaying());
        assertEquals("Remote Tone C", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        services.await(() -> service().isPaused());
        View time = screen.findViewById(R.id.time_current);
        services.await(() -> time.getVisibility() == View.INVISIBLE);
        click(R.id.play);
        services.await(() -> service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        services.await(() -> "Live Silence".equals(text(R.id.track_title)));
        click(R.id.prev);
        services.await(() -> "Remote Tone C".equals(text(R.id.track_title)));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        select(R.id.stop);
        services.await(() -> service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The item of a row's context menu with the given title, made as a long press makes it. */
    private MenuItem contextItem(int position, int title) {
        services.await(() -> list().findViewHolderForAdapterPosition(position) != null);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int title) {
        assertTrue(screen.onContextItemSelected(contextItem(position, title)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void restart() {
        Intent intent = screen.getIntent();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio551263.class, intent).setup();
        screen = controller.get();
    }

    @Test
    public void shuffleAndRepeatSwitchAndAreKeptForTheNextStart() {
        waitForRows();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_all);

        restart();
        waitForRows();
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
        assertEquals("Listening to Remote Tone C http://localhost:18089/track1.wav", sharedText());

        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled Tone A", sharedText());
    }

    private TextView infoView(int id) {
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
        assertTrue(screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Live Silence\n\nLive Silence", infoView(R.id.title_text).getText().toString());
        assertTrue(infoView(R.id.shoutcast_text).getText().toString().contains("Listeners: 0 of 0"));
        closeInfo();

        String remote = "http://localhost:18089/track1.wav";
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
        server.stop();
        trackInfo(2);
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        closeInfo();

        server = new StandInServer(new File("stubs/server"), 18089);
        trackInfo(2);
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        assertEquals("http://localhost:18089/live", infoView(R.id.description_text).getText().toString());
    }
}
