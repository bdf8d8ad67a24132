package com.dorbevex.android.internal.lifecycle.foreground;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * Foreground state monitor for android below API 14, polling the running tasks.
 */
@SuppressLint("HandlerLeak")
public class LegacyForegroundStateMonitor extends ForegroundStateMonitor {

	/**
	 * Polling period in milliseconds.
	 */
	private static final int INTERVAL = 1000;

	/**
	 * Starts false, so the first notification only comes once the app is seen in the foreground.
	 */
	private boolean previousState;
	private Handler handler;
	private Context context;

	/**
	 * Create a new instance of LegacyForegroundStateMonitor.
	 * @param context the activity or the application context
	 * @param listener a listener to notifies about state changes.
	 */
	public LegacyForegroundStateMonitor(Context context, ForegroundStateListener listener) {
		super(listener);
		this.context = context;
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread that has one.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean newState = getCurrentForegroundState();
				if (newState != previousState) {
					previousState = newState;
					foregroundStateChanged(newState);
				}
				// Reschedules itself on every message, so polling never stops once started. Each
				// extra start() call adds a further polling chain.
				handler.sendEmptyMessageDelayed(0, INTERVAL);
			}
		};
	}

	/**
	 * Start to monitor the application state.
	 */
	@Override
	public void start() {
		handler.sendEmptyMessageDelayed(0, INTERVAL);
	}

	/**
	 * Return true if the top activity in the list of running tasks belongs to the application.
	 * @return true if the application is in the foreground.
	 */
	private boolean getCurrentForegroundState() {
		// A locked keyguard counts as background even if our activity is on top.
		if (isScreenOff()) {
			return false;
		}
		else {
			ActivityManager am = getActivityManager();
			// Only the topmost task is requested; an empty list is treated as background.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

			if (tasks.isEmpty()) {
				return false;
			}

			String foregroundAppPackageName = tasks.get(0).topActivity.getPackageName();
			if (foregroundAppPackageName.equalsIgnoreCase(context.getPackageName())) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Return the ActivityManager, which allows access to system services.
	 * @return the ActivityManager, which allows access to system services.
	 */
	@SuppressWarnings("deprecation")
	private ActivityManager getActivityManager() {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Return true if the screen is in keyguard restricted input mode, otherwise false.
	 * @return true if the screen is in keyguard restricted input mode, otherwise false.
	 */
	private boolean isScreenOff() {
		final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

}
