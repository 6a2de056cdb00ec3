/*
 * Lets a tag loader hand its result back to one listener.
 */
package com.cytavel.djsenorita.senorita;

/** Receives a file's tags, or null where they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
