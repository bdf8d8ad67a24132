/*
 * Reports whether Google Play services can be used: the platform level is checked first, and only
 * then is the Play services availability check run.
 */
package com.dorbevex.android.internal.utils;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ApiVersionChecker {

    private ApiVersionChecker() {
    }

    /**
     * Indicate google play service compatibility, available from API level 9
     */
    public static boolean supportGooglePlayService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean checkPlayServices(Context context) {
        if (!supportGooglePlayService()) {
            return false;
        }

        // Any result code but SUCCESS, such as a missing or outdated install, yields false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
