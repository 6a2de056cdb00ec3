/*
 * Runs AudioScreenTest on Audio551266, which lists the album before the artist and shows a missing
 * asset's title as its info.
 */
package com.cytavel.djsenorita.senorita;

public class Audio551266Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio551266.class;
    }

    @Override
    String taggedListeningText() {
        return "Listening to Lost Tone (LP, Band, 1999)";
    }

    @Override
    boolean missingAssetShowsItsTitle() {
        return true;
    }
}
