package com.fensanex.mohamed_ramadan;

/**
 * What a live stream's status page tells: the song on air, whether the server is online, its
 * listeners and bitrate.
 */
public class TrackInfo {
    /**
     * One instance is shared by every caller of empty(), and its fields are public and mutable, so
     * it must not be written to.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    String songTitle = "";
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /** The shared instance that stands for "no information". */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is package-visible and can be set to null, but this getter never returns null.
        return songTitle != null ? songTitle : "";
    }
}
