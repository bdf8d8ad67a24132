package com.dorbevex.android.internal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * BroadcastReceiver that handles internal Follow Apps BroadCast intents.
 */
public class FaSdkReceiver extends BroadcastReceiver {

	public final static String ACTION_NETWORK = "android.net.conn.CONNECTIVITY_CHANGE";
	public final static String ACTION_SESSION = "com.dorbevex.android.session";

	public final static String ACTION_GEOFENCING = "com.dorbevex.android.geofencing";
	public final static String ACTION_NOTIFICATION = "com.dorbevex.android.notification.content";
	public final static String ACTION_NOTIFICATION_BUTTON = "com.dorbevex.android.notification.button";
	public final static String ACTION_LOCAL_NOTIFICATION = "com.dorbevex.android.notification.locale";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The Hub and managers are used below, so the SDK is initialized first.
		DorbeVex.initIfNecessary(context.getApplicationContext());

		String action = intent.getAction();

		// A null action matches none of the branches, and unknown actions are ignored.
		if (FaSdkReceiver.ACTION_SESSION.equalsIgnoreCase(action)) {
			Hub.getLogManager().closeSessions();
		}
		else if (FaSdkReceiver.ACTION_NETWORK.equalsIgnoreCase(action)) {
			onConnectivityChanged(context);
		}
		else if (FaSdkReceiver.ACTION_GEOFENCING.equalsIgnoreCase(action)) {
			processGeofencing(intent);
		}
		else if (FaSdkReceiver.ACTION_NOTIFICATION.equalsIgnoreCase(action)) {
			PushManager.processNotificationContentAction(context, intent);
		}
		else if (FaSdkReceiver.ACTION_NOTIFICATION_BUTTON.equalsIgnoreCase(action)) {
			PushManager.processNotificationButtonAction(context, intent);
		}
		else if (FaSdkReceiver.ACTION_LOCAL_NOTIFICATION.equalsIgnoreCase(action)) {
			PushManager.processLocalNotification(context, intent);
		}
	}

	/**
	 * Generates a broadcast intent for the specified action.
	 *
	 * @param context the application context
	 * @param action the action to catch in the {@link FaSdkReceiver}
	 * @return the broadcast intent for the specified action
	 */
	public static Intent getBroadCastIntent(Context context, String action) {
		// An explicit component makes the intent reach only this receiver.
		final Intent intent = new Intent(context, FaSdkReceiver.class);
		intent.setAction(action);
		return intent;
	}

	/**
	 * Log information about a triggered Geofence.
	 * It is called by the {@link FaSdkReceiver} that handles the
	 * {@link FaSdkReceiver#ACTION_GEOFENCING} Intent.
	 * 
	 * @param intent an Intent
	 */
	private void processGeofencing(Intent intent) {
		if (! ApiVersionChecker.supportGooglePlayService()) {
			return;
		}

		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		// Events with an error and null events are dropped without logging.
		if (event != null && ! event.hasError()) {
			int transition = event.getGeofenceTransition();
			// Only enter and exit transitions are logged; dwell and any other transitions are
			// ignored.
			if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
				// One log entry per triggering geofence, carrying its request id.
				for (Geofence geofence : event.getTriggeringGeofences()) {
					String logMessage = Name.AUTO_USER_EXITED_AREA;
					if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
						logMessage = Name.AUTO_USER_ENTERED_AREA;
					}
					else {
						logMessage = Name.AUTO_USER_EXITED_AREA;
					}
					Hub.getLogManager().log(3, logMessage, new Details(geofence.getRequestId()));
				}
			}
		}
	}

	/**
	 * Intercept the connectivity changes (connect/disconnect) and log the new state.
	 * @param context a Context of the application package implementing this class.
	 */
	private void onConnectivityChanged(Context context) {
		String type = NetworkUtils.getNetworkType(context);
		// The connection status is logged only while the app is in the foreground. Pending work is
		// handled below either way.
		if (Hub.getForegroundStateMonitor().isForeground()) {
			Hub.getLogManager().log(3, Name.AUTO_CONNECTION_STATUS, new Details(type));
		}

		// With a network, pending actions run now. Otherwise the alarm that would run them is
		// cancelled.
		if (type != null && type != NetworkUtils.NETWORK_NO) {
			RequestService.executePendingActions(context);
		}
		else {
			RequestService.cancelExecutePendingActionsAlarm(context);
		}
	}

}
