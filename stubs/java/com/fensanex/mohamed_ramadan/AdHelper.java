package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ad and leaves the ad
 * container empty.
 */
public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
