package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowEnvironment;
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
        services.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }
}
