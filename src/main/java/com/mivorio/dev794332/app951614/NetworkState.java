/*
 * Reports connectivity from the active network of a stored application context; isConnected
 * returns false until init has run.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online. The application context is given once by init.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Keeping the application context means the static field never holds an activity.
        NetworkState.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
