/*
 * Holds artist, album and year, each empty rather than null by default.
 */
package com.cytavel.djsenorita.senorita;

/** The tags of an audio file. */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
