/*
 * Reads the chosen player source from private preferences, defaulting to STREAM; valueOf throws
 * IllegalArgumentException if the stored name matches no PlayerSource constant.
 */
package com.fensanex.mohamed_ramadan;

import android.content.Context;

/**
 * The stored podcast settings.
 */
public class PodcastPreferences {
    public static PlayerSource getPlayerSource(Context context) {
        String name = context.getSharedPreferences("com.fensanex.mohamed_ramadan.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_SOURCE", PlayerSource.STREAM.name());
        return PlayerSource.valueOf(name);
    }
}
