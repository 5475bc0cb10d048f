package com.fensanex.mohamed_ramadan;

import android.content.Context;

/**
 * The app's label, used where a share text has no track to name.
 */
public class AppLabels {
    public static String getLabel(Context context, int resId) {
        // A resId of 0 or below (no label resource) gives an empty label.
        return resId > 0 ? context.getString(resId) : "";
    }

    public static int getDefaultLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
