package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowDialog;

public class Audio551266Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio551266.class;
    }

    @Override
    String taggedListeningText() {
        return "Listening to Lost Tone (LP, Band, 1999)";
    }

    /** This screen shows the track's own title instead. */
    @Override
    void assertMissingAssetInfo() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lost Tone", infoView(R.id.title_text).getText().toString());
    }
}
