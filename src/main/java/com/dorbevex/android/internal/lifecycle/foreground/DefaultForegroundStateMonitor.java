package com.dorbevex.android.internal.lifecycle.foreground;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.Ln;

/**
 * Foreground state monitor for android API 14 and above (ActivityLifecycleCallbacks).
 */
@TargetApi(14)
public class DefaultForegroundStateMonitor extends ForegroundStateMonitor
		implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = DefaultForegroundStateMonitor.class.getName();

	private Context context;
	/**
	 * Number of activities between onStart and onStop. The app is in the foreground while it is
	 * above zero.
	 */
	private int activityCount = 0;

	/**
	 * Create a new instance of DefaultForegroundStateMonitor.
	 * @param context the activity or the application context
	 * @param listener a listener to notifies about state changes.
	 */
	public DefaultForegroundStateMonitor(Context context, ForegroundStateListener listener) {
		super(listener);
		this.context = context;
	}

	/**
	 * Start to monitor the application state.
	 */
	@Override
	public void start() {
		// Callbacks are registered on the Application so every activity is reported. Only
		// activities started after this call are counted.
		Application app = (Application) context.getApplicationContext();
		app.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		activityCount += 1;
		Ln.d(TAG, "onActivityStarted(" + activity + ") : " + activityCount);
		// Only the step from 0 to 1 notifies. When switching activities, the new one starts before
		// the old one stops, so the count never passes through zero.
		if (activityCount == 1) {
			foregroundStateChanged(true);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		activityCount -= 1;
		Ln.d(TAG, "onActivityStopped(" + activity + ") : " + activityCount);
		// Only the step from 1 to 0 notifies, meaning no activity of the app is visible.
		if (activityCount == 0) {
			foregroundStateChanged(false);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Not needed for foreground state monitoring
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Not needed for foreground state monitoring
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Not needed for foreground state monitoring
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Not needed for foreground state monitoring
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// Not needed for foreground state monitoring
	}

}
