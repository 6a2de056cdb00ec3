/*
 * Holds a stream server's counts as public ints that are set after construction, plus a fixed song
 * title. One shared empty instance stands for no data.
 */
package com.cytavel.djsenorita.senorita;

/** What a live stream's server says of it: whether it is on, its listeners, bitrate and song. */
public class TrackMetadata {

    /**
     * Shared by every caller of empty(), so a change to its public ints is seen by all of them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one metadata that says nothing. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
