package com.fensanex.mohamed_ramadan;

/**
 * One record of the audio cache: a track's uri (its key), its downloaded file and its state.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance: a change to its public fields would show in every later empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public String key;
    /** The downloaded file's name in the cache directory, or "". */
    public String localFile = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The saved playback position (ms), or the download progress while downloading. */
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies every field, so a field added to the class has to be added here.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        localFile = other.localFile;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
