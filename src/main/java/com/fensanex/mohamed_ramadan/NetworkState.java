/*
 * Answers connectivity and storage questions through static methods. The connectivity checks read
 * the active network through the Context stored by init, and they report false until init has run.
 */
package com.fensanex.mohamed_ramadan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage checks of the download cache. The application Context is given once,
 * by the first activity or service that starts.
 */
public class NetworkState {
    private static Context context;

    static void init(Context context) {
        // Keeping the application Context, not the caller's, stops this static field from holding
        // on to a finished activity.
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both give null, which the callers turn into
        // false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        // A connection over any other transport, such as mobile data, gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only or unmounted storage is unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
