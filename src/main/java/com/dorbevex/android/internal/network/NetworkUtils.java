package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This utility manages network access.
 *
 */
public final class NetworkUtils {
    private static final String NETWORK_WWAN = "WWAN";
    private static final String NETWORK_WIFI = "Wifi";
    public static final String NETWORK_NO = "none";

    private NetworkUtils() {
    }

    /**
     * Check whether the active network is available.
     * You can check the network type with getNetworkType().
     *
     * @param context the context
     * @return true if active
     */
    public static boolean isActiveNetworkAvailable(Context context) {
        // A missing active network (null) counts as unavailable.
        return isActiveNetworkAvailable(getActiveNetwork(context));
    }

    private static boolean isActiveNetworkAvailable(NetworkInfo activeNetwork) {
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Get the network type.
     *
     * @param context the context
     * @return the network type
     */
    public static String getNetworkType(Context context) {
        // Stays null for network types not listed below. Callers can get "none", "WWAN", "Wifi" or
        // null.
        String type = null;

        NetworkInfo activeNetwork = getActiveNetwork(context);

        if (!isActiveNetworkAvailable(activeNetwork)) {
            type = NETWORK_NO; // no network
        } else {
            switch (activeNetwork.getType()) {
                // Bluetooth and WiMAX are reported as WWAN, and Ethernet below as Wifi.
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_WIMAX:
                    type = NETWORK_WWAN; // mobile network
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    type = NETWORK_WIFI; // wifi
                    break;
                default:
                    break;
            }
        }

        return type;
    }
}
