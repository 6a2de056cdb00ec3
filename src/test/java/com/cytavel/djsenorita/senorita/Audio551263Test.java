/*
 * Runs AudioScreenTest's checks on Audio551263, whose listening text lists the album before the
 * artist.
 */
package com.cytavel.djsenorita.senorita;

public class Audio551263Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio551263.class;
    }

    @Override
    String taggedListeningText() {
        return "Listening to Lost Tone (LP, Band, 1999)";
    }
}
