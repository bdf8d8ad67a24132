/*
 * Routes SDK log output to android.util.Log through static methods, gating only debug lines on one
 * process-wide flag; warnings and errors are always written.
 */
package com.dorbevex.android.internal.utils;

import android.util.Log;

/**
 * The SDK's logger, writing through android.util.Log. Debug lines are written only when verbose
 * logging is on (DorbeVex.setVerbose).
 */
public class Ln {

    /**
     * Static and initially false, so debug lines stay off until setVerbose is called, and one call
     * affects every caller.
     */
    private static boolean verbose = false;

    private Ln() {
    }

    public static void setVerbose(boolean verbose) {
        Ln.verbose = verbose;
    }

    /**
     * The flag is read at each call; the caller still builds the message even when the line is
     * dropped.
     */
    public static void d(String tag, String message) {
        if (verbose) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (verbose) {
            Log.d(tag, message, throwable);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
