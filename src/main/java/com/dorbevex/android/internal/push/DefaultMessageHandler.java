package com.dorbevex.android.internal.push;

import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.MessageHandler;

import java.util.Map;

/**
 * Both click callbacks open the app's launch activity and copy the given map into its extras; the
 * link argument of an in-app click is not used here.
 */
public class DefaultMessageHandler implements MessageHandler
{
	@Override
	public void onPushMessageClicked(Context context, Map<String, String> pushMessageData)
	{
		DorbeVex.initIfNecessary(context
				.getApplicationContext()); // we start the fa manager with an application context if it is not initialized
		launchMainActivity(context, pushMessageData);
	}
	
	@Override
	public void onInAppMessageClicked(Context context, String link, Map<String, String> customParams)
	{
		DorbeVex.initIfNecessary(context
				.getApplicationContext()); // we start the fa manager with an application context if it is not initialized
		
		launchMainActivity(context, customParams);
	}
	
	private void launchMainActivity(Context context, Map<String, String> extras)
	{
		DorbeVex.initIfNecessary(context.getApplicationContext());
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (Map.Entry<String, String> entry : extras.entrySet())
		{
			launchIntent.putExtra(entry.getKey(), entry.getValue());
		}
		// setFlags replaces any flags the launch intent already had. NEW_TASK is needed because
		// the context can be a receiver or service, and starting an activity from a non-activity
		// context requires it.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}
}
