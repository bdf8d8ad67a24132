package com.dorbevex.android.internal.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmService extends GcmListenerService
{
	private static final String TAG = GcmService.class.getSimpleName();
	
	@Override
	public void onMessageReceived(final String senderId, final Bundle data)
	{
		super.onMessageReceived(senderId, data);
		Ln.d(TAG, "onReceive(context with senderId:" + senderId + "Data " + data);
		// Without Play Services support, the SDK processes no message and every message goes to
		// onPushMessageArrived.
		if (!ApiVersionChecker.supportGooglePlayService())
		{
			onPushMessageArrived(senderId, data);
		}
		else
		{
			String gcmSenderId = Configuration.getGcmSenderId();
			// Only messages from the configured sender id are handled by the SDK. All others reach
			// onPushMessageArrived so the app can handle its own senders.
			if (!TextUtils.isEmpty(senderId) && gcmSenderId.equals(senderId))
			{
				PushManager.processPushNotification(this, data, false);
			}
			else
			{
				onPushMessageArrived(senderId, data);
			}
		}
	}
	
	/**
	 * Called when the GcmService receives a message. You might want to override this if you register multiple GCM sender IDs. To distinguish push notifications that are sent by DorbeVex
	 * and your GCM sender IDs, use senderId. The method does nothing else, but you may override it if you wish.
	 *
	 * @param senderId
	 * 		The sender ID that you set on the server side
	 * @param data
	 * 		The message data that you sent
	 */
	public void onPushMessageArrived(String senderId, Bundle data)
	{
	}
}
