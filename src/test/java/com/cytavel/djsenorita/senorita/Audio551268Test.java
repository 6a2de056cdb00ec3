/*
 * Runs AudioScreenTest's checks on Audio551268, whose listening text lists the artist before the
 * album.
 */
package com.cytavel.djsenorita.senorita;

public class Audio551268Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio551268.class;
    }

    @Override
    String taggedListeningText() {
        return "Listening to Lost Tone (Band, LP, 1999)";
    }
}
