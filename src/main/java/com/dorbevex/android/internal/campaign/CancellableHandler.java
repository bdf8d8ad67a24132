/*
 * Keeps a key-to-runnable map beside the handler's queue. Posting records the runnable under its
 * key, and cancelling removes it from both places. All three methods are synchronized over the
 * map.
 */
package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A Handler on the main looper whose delayed runnables can be cancelled by a key.
 */
public class CancellableHandler extends Handler {

    private final Map<String, Runnable> pendingRunnables = new HashMap<String, Runnable>();

    public CancellableHandler() {
        super(Looper.getMainLooper());
    }

    public synchronized void postCancellableDelayed(Runnable runnable, long delayMillis, String key) {
        // A second post under the same key replaces the stored runnable, so cancelDelayed then
        // removes only the later one, and the earlier one still runs.
        pendingRunnables.put(key, runnable);
        postDelayed(runnable, delayMillis);
    }

    public synchronized void cancelDelayed(String key) {
        Runnable runnable = pendingRunnables.remove(key);
        if (runnable != null) {
            removeCallbacks(runnable);
        }
    }

    public synchronized void removeReference(String key) {
        // Forgets the key without touching the queue, so a later cancelDelayed for this key does
        // nothing.
        pendingRunnables.remove(key);
    }
}
