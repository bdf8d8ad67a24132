package com.dorbevex.android.internal.lifecycle.foreground;

import android.content.Context;
import android.os.Build;

import com.dorbevex.android.internal.utils.Ln;

/**
 * Abstract class for foreground state monitor that notifies a listener about state changes.
 */
public abstract class ForegroundStateMonitor {

	/**
	 * Interface to notifies about state changes.
	 */
	public interface ForegroundStateListener {

		/**
		 * Notifies about state changes.
		 * @param foreground true when the application is in the foreground
		 */
		public void foregroundStateChanged(boolean foreground);
	}

	private static final String TAG = ForegroundStateMonitor.class.getName();

	private ForegroundStateListener listener;
	/**
	 * False until the first change is reported, so isForeground() is false before the monitor has
	 * seen any activity.
	 */
	private boolean foregroundState;

	/**
	 * ForegroundStateMonitor constructor.
	 * @param listener a listener to notifies about state changes.
	 */
	public ForegroundStateMonitor(ForegroundStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Notifies about foreground state changes and update the current known state.
	 * @param foregroundState true when the application is in the foreground
	 */
	protected void foregroundStateChanged(boolean foregroundState) {
		// Stored before the listener is called, so a listener that calls isForeground() sees the
		// new value.
		this.foregroundState = foregroundState;
		// The listener is never null-checked; a null listener throws on the first state change.
		listener.foregroundStateChanged(foregroundState);
	}

	/**
	 * Get the current known foreground state of the application: true if the application is
	 * in the foreground, otherwise false.
	 * @return true if the application is in the foreground, otherwise false
	 */
	public boolean isForeground() {
		return foregroundState;
	}

	/**
	 * Start the monitor of the application foreground state.
	 */
	public abstract void start();

	/**
	 * Choose the most appropriate foreground state monitor according to the Android SDK version and
	 * start the monitoring when <i>autoStart</i> is true.
	 * @param context the activity or application context
	 * @param listener a listener to notifies about state changes.
	 * @param autoStart true to start the monitoring immediately
	 * @return the created instance of the foreground state monitor
	 */
	public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener, boolean autoStart) {
		ForegroundStateMonitor monitor;
		// ActivityLifecycleCallbacks exist from API 14. Older versions fall back to polling the
		// running tasks.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			monitor = new DefaultForegroundStateMonitor(context, listener);
		}
		else {
			Ln.d(TAG, "Android version < 4.0 do not accept ActivityLifecycleCallbacks, use the legacy monitor instead");
			monitor = new LegacyForegroundStateMonitor(context, listener);
		}

		// With autoStart false, the caller must call start() or no change is ever reported.
		if (autoStart) {
			monitor.start();
		}

		return monitor;
	}

}
