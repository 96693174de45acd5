package com.teldazo.kisahmotivasihidup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Asks the system's connectivity about the network. The cache service hands it the application
 * context when it is created; until then every answer is false.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager cm = manager();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when a connected network does not charge by the byte (e.g. Wi-Fi). */
    public static boolean isUnmetered() {
        ConnectivityManager cm = manager();
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }
}
