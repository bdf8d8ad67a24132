/*
 * Saves SharedPreferences edits asynchronously on API 9 and later, and synchronously before that.
 */
package com.dorbevex.android.internal.utils;

import android.content.SharedPreferences;
import android.os.Build;

public class PrefsUtils {

    private PrefsUtils() {
    }

    /**
     * Writes the editor's changes in the background where the platform can (API 9), else at once.
     */
    public static void commitOrApply(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            // The success result of commit is ignored, matching apply, which returns nothing.
            editor.commit();
        }
    }
}
