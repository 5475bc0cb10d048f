package com.fensanex.mohamed_ramadan;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Keeps tests off the shipped feed address (port 8000, the start's stand-in server): with
 * {@code @Config(shadows = FeedArrays.class)}, Audio542850's feed entry reads as feedUrl. It is
 * blank unless a test points it at its own server, and a blank entry is left out, so the screen
 * then shows its bundled track alone and fetches nothing.
 */
@Implements(Resources.class)
public class FeedArrays extends ShadowResources {
    /**
     * Static because Robolectric makes the shadow itself; tests set it before launching a screen
     * and reset it to blank afterwards.
     */
    static String feedUrl = "";
    @RealObject
    private Resources real;

    @Implementation
    protected String[] getStringArray(int id) {
        // @Direct calls the real getStringArray, so the shadow does not call back into itself.
        String[] values = reflector(StringArrays.class, real).getStringArray(id);
        if (id == R.array.Audio542850_track_files) {
            // Works on a copy so the array the real method returned is left unchanged.
            values = values.clone();
            // Index 1 of the track files is the feed entry this shadow replaces.
            values[1] = feedUrl;
        }
        return values;
    }

    @ForType(Resources.class)
    interface StringArrays {
        @Direct
        String[] getStringArray(int id);
    }
}
