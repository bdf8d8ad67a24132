package com.dorbevex.android;

import android.content.Context;

import java.util.Map;

/**
 * Set through DorbeVex.setMessageHandler to change what happens when a push or in-application
 * message is clicked.
 */
public interface MessageHandler {

	/**
	 * Called when a push message has been clicked.
	 * 
	 * @param context
	 *            the context delivering the push.
	 * @param messageInfos
	 *            information about the push message
	 */
	void onPushMessageClicked(Context context, Map<String, String> messageInfos);

	/**
	 * Called when an in-application message has been clicked.
	 * 
	 * @param context
	 *            the context delivering the message.
	 * @param messageUrl
	 *            the URL of the message
	 * @param messageInfos
	 *            information about the message
	 */
        void onInAppMessageClicked(Context context, String messageUrl, Map<String, String> messageInfos);
    
}
