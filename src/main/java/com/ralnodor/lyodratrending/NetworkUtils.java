/*
 * Reports whether the active network is connected, using the context saved by LyodraTrendingApp.
 * It reads fresh state on every call and gives false when no network is active.
 */
package com.ralnodor.lyodratrending;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true if the active network is connected
     */
    static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) LyodraTrendingApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
