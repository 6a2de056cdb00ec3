/*
 * Runs AudioScreenTest on Audio551265, which lists the artist before the album and shows a missing
 * asset's title as its info.
 */
package com.cytavel.djsenorita.senorita;

public class Audio551265Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio551265.class;
    }

    @Override
    String taggedListeningText() {
        return "Listening to Lost Tone (Band, LP, 1999)";
    }

    @Override
    boolean missingAssetShowsItsTitle() {
        return true;
    }
}
