package com.fensanex.mohamed_ramadan;

/**
 * Where the player takes a remote track from.
 */
public enum PlayerSource {
    /**
     * The only constant, so every remote track is taken as STREAM.
     */
    STREAM
}
