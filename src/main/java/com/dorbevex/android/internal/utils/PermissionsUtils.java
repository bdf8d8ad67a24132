/*
 * Reports whether the app holds location permissions by asking the support library's
 * PermissionChecker and treating only PERMISSION_GRANTED as held.
 */
package com.dorbevex.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;

public class PermissionsUtils {

    private PermissionsUtils() {
    }

    /**
     * Any other result, such as a plain denial or an app-op denial, gives false.
     */
    public static boolean hasCoarseLocationPermission(Context context) {
        int permission = PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        int permission = PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when either grant is present; fine is checked first and coarse is queried only when
     * fine is missing.
     */
    public static boolean hasGrantedLocationPermission(Context context) {
        return hasFineLocationPermission(context) ||
               hasCoarseLocationPermission(context);
    }
}
