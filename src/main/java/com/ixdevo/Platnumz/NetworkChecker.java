/*
 * Keeps one application context in a static field; isConnected reads it without a check, so
 * setContext must run before any connectivity query.
 */
package com.ixdevo.Platnumz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online. AudioCacheService.onCreate gives it its context.
 */
final class NetworkChecker {
    private static Context context;

    static void setContext(final Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as offline, as does one not yet connected.
        return (info != null) && info.isConnected();
    }
}
