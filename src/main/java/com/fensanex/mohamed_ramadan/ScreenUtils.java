/*
 * Static helpers that read colours and resource ids from a context's theme, and screen sizes from
 * its configuration and display metrics. The colour getters share one private lookup, which
 * returns a fallback when the theme leaves the attribute unset.
 */
package com.fensanex.mohamed_ramadan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme colours and screen sizes.
 */
public class ScreenUtils {
    /**
     * Compared with screenWidthDp, the width currently available in the present orientation, not
     * the physical screen.
     */
    private static final int WIDE_SCREEN_DP = 600;

    public static int resolveColor(Context context, int attr) {
        // Fallback 0 is transparent black when the attribute is unset.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally so the TypedArray is released even if getColor throws.
            values.recycle();
        }
    }

    /** The resource an attribute of the theme points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
