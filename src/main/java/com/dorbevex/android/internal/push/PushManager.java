package com.dorbevex.android.internal.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to process incoming push messages and display the push notification properly.
 *
 */
public class PushManager
{
	private static final String TAG = PushManager.class.getName();
	public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
	public static final String EXTRA_CAMPAIGN_BUTTON_LABEL = "com.dorbevex.internal.button_label";
	public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";
	public static final String EXTRA_BUTTON_JSON = "com.dorbevex.internal.EXTRA_BUTTON_JSON";
	public static final String EXTRA_NOTIFICATION_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_ID";
	public static final String BUNDLE_KEY_MESSAGE = "message";
	
	/**
	 * Handle the notification button action
	 *
	 * @param context
	 * 		the context to use
	 * @param intent
	 * 		the intent that wake up the receiver
	 */
	public static void processNotificationButtonAction(final Context context, final Intent intent)
	{
		// The button intent carries the button's JSON, so the content action runs that button's
		// action and cancels the notification.
		processNotificationContentAction(context, intent);
	}
	
	/**
	 * Handle the notification action
	 *
	 * @param context
	 * 		the context to use
	 * @param intent
	 * 		the intent that wake up the receiver
	 */
	public static void processNotificationContentAction(final Context context, final Intent intent)
	{
		// Starts the session and refreshes campaigns before anything else, so the open log and the
		// campaign display below run inside a session.
		Hub.getLogManager().startSessionIfNecessary();
		RequestService.loadCampaigns(context, false);
		
		Bundle extras = intent.getExtras();
		String campaignId = null;
		int notificationId = -1;
		CampaignButton pushButton = null;
		boolean isLocalNotification = false;
		
		// Put all extra for the application extra, except custom action extra
		Map<String, String> otherExtras = new HashMap<String, String>();
		// The four SDK keys are consumed here. Every other key goes to the app as a string; custom
		// params are written as strings in createContentPendingIntent.
		for (String key : extras.keySet())
		{
			if (EXTRA_NOTIFICATION_ID.equals(key))
			{
				// The notification id was stored as an int, so it must be read with getIntExtra.
				// It stays -1 when absent.
				notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
			}
			else if (EXTRA_CAMPAIGN_ID.equals(key))
			{
				campaignId = extras.getString(EXTRA_CAMPAIGN_ID);
				Ln.d(TAG, "Campaign to launch : " + campaignId);
			}
			else if (EXTRA_IS_LOCAL_NOTIFICATION.equals(key))
			{
				isLocalNotification = extras.getBoolean(EXTRA_IS_LOCAL_NOTIFICATION);
			}
			else if (EXTRA_BUTTON_JSON.equals(key))
			{
				try
				{
					pushButton = CampaignButton.parse(new JSONObject(extras.getString(EXTRA_BUTTON_JSON)));
				}
				catch (JSONException e)
				{
					Ln.e(TAG, "Unable to parse button");
				}
			}
			else
			{
				otherExtras.put(key, extras.getString(key));
			}
		}
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationManager matches on both tag and id. The campaign id is the tag, so this pair
		// has to equal the one passed to notify().
		manager.cancel(campaignId, notificationId);
		
		// When button JSON was present, only the button's own action runs: no open log, no handler
		// callback and no campaign display.
		if (null != pushButton)
		{
			pushButton.doAction(context);
		}
		else
		{
			Hub.getLogManager().log(3, Name.AUTO_OPEN_FROM_NOTIFICATION, new Details(campaignId));
			Hub.getMessageHandler().onPushMessageClicked(context, otherExtras);
			// Only remote pushes go on to show their campaign in-app; local notifications are
			// already the campaign's display.
			if (!isLocalNotification)
			{
				CampaignService.displayCampaign(context, campaignId);
			}
		}
	}
	
	/**
	 * Handles a local notification
	 *
	 * @param context
	 * 		the context
	 * @param intent
	 * 		the intent that wake up the receiver
	 */
	public static void processLocalNotification(final Context context, Intent intent)
	{
		try
		{
			// The alarm intent carries the same push JSON under "message", and its identifier is
			// the campaign id used for the lookup.
			PushData pushData = PushData.parse(new JSONObject(intent.getExtras().getString(BUNDLE_KEY_MESSAGE)));
			Database database = Hub.getDatabase();
			Campaign campaign = database.getCampaign(pushData.getIdentifier());
			
			if (campaign != null)
			{
				// A canceled campaign posts no notification, but it is still re-armed or marked
				// viewed below.
				if (!campaign.isCanceled())
				{
					processPushNotification(context, intent.getExtras(), true);
				}
				
				// Every-time campaigns get their triggered flag cleared and are saved. Others are
				// marked viewed.
				if (campaign.isEveryTime())
				{
					campaign.setTriggered(false);
					database.updateCampaign(campaign);
				}
				else
				{
					database.markCampaignAsViewed(campaign);
				}
			}
		}
		catch (JSONException e)
		{
			Ln.e(TAG, "Failed to get push data", e);
		}
	}
	
	/**
	 * Handles a push notification
	 *
	 * @param context
	 * 		the context
	 * @param extras
	 * 		the Bundle extras
	 */
	public static void processPushNotification(final Context context, final Bundle extras, boolean isLocalNotification)
	{
		// With push authorization off, nothing is shown and campaigns are not reloaded.
		if (!Configuration.getPushAuthorization())
		{
			return;
		}
		try
		{
			PushData pushData = PushData.parse(new JSONObject(extras.getString(BUNDLE_KEY_MESSAGE)));
			// In the foreground the notification is posted only when the payload forces it.
			// Campaigns are reloaded either way, with true here and false in the background.
			if (Hub.getForegroundStateMonitor().isForeground())
			{
				if (pushData.isShouldForceDisplayWhenForeground())
				{
					Hub.getLogManager().log(3, Name.AUTO_RECEIVE_REMOTE_NOTIFICATION,
							new Details(pushData.getIdentifier()));
					PushManager.showNotification(context, pushData, isLocalNotification);
				}
				RequestService.loadCampaigns(context, true);
			}
			else
			{
				PushManager.showNotification(context, pushData, isLocalNotification);
				RequestService.loadCampaigns(context, false);
			}
		}
		catch (JSONException e)
		{
			// A payload that is not valid JSON is logged and dropped.
			Ln.e(TAG, "Failed to get push data", e);
		}
	}
	
	/**
	 * @param context
	 * 		The context used to create the pending intent
	 * @param customParameters
	 * 		The custom parameters specified by the developer
	 * @param campaignId
	 * 		The campaign id
	 * @param receiverRequestCode
	 * 		The request code of the pending intent
	 * @return PendingIntent
	 * 		Return the pending intent used to handle the notification click
	 */
	private static PendingIntent createContentPendingIntent(final Context context,
			final Map<String, String> customParameters,
			final String campaignId,
			int receiverRequestCode,
			int notificationId,
			boolean isLocalNotification)
	{
		// Custom params are written first, so the SDK extras written afterwards overwrite any
		// custom key with the same name.
		Intent receiverIntent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_NOTIFICATION);
		if (customParameters != null)
		{
			for (Map.Entry<String, String> e : customParameters.entrySet())
			{
				receiverIntent.putExtra(e.getKey(), e.getValue());
			}
		}
		
		receiverIntent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
		receiverIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		receiverIntent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, isLocalNotification);
		// Intents that differ only in extras match the same PendingIntent, so the request code is
		// what keeps them apart. FLAG_ONE_SHOT lets each one fire only once.
		return PendingIntent.getBroadcast(context, receiverRequestCode, receiverIntent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	/**
	 * @param context
	 * 		The context used to create the pending intent
	 * @param buttonLabel
	 * 		The text to display for the given button
	 * @param customParameters
	 * 		The custom parameters specified by the developer
	 * @param campaignId
	 * 		The campaign id
	 * @return PendingIntent
	 * 		Return the pending intent used to handle the button call
	 */
	private static PendingIntent createPendingIntent(final Context context,
			final String buttonLabel,
			final Map<String, String> customParameters,
			final String campaignId,
			int receiverRequestCode,
			int notificationId,
			boolean isLocalNotification)
	{
		Intent receiverIntent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_NOTIFICATION_BUTTON);
		if (customParameters != null)
		{
			for (Map.Entry<String, String> e : customParameters.entrySet())
			{
				receiverIntent.putExtra(e.getKey(), e.getValue());
			}
		}
		
		receiverIntent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
		receiverIntent.putExtra(EXTRA_CAMPAIGN_BUTTON_LABEL, buttonLabel);
		receiverIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		receiverIntent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, isLocalNotification);
		// All buttons share one action, so each needs its own request code (the push's hash code
		// plus 1, 2, ...) to keep its own extras.
		return PendingIntent.getBroadcast(context, receiverRequestCode, receiverIntent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	private static String getApplicationName(final Context context)
	{
		// loadLabel reads android:label whether it is a literal string or a string resource.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	/**
	 * Display a push notification
	 *
	 * @param context
	 * 		The context used to create the notification
	 */
	private static void showNotification(final Context context, PushData pushData, boolean isLocalNotification)
	{
		// first create a hashCode
		int hashCode = pushData.getHashCode();
		
		// new rich notification builder using style (big picture, big text, etc..)
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(pushData.getMessage());
		
		// get the drawable icon
		int iconId = context.getResources().getIdentifier("ic_fa_notification", "drawable", context.getApplicationContext().getPackageName());
		// getIdentifier returns 0 when the app has no drawable named ic_fa_notification. In that
		// case the app launcher icon is used.
		iconId = (iconId != 0) ? iconId : context.getApplicationInfo().icon;
		
		// notification build with this icon
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(iconId)
				.setContentTitle(getApplicationName(context)).setContentText(pushData.getMessage())
				.setStyle(style).setAutoCancel(true);
		
		// Zero or negative badges leave the notification number unset.
		if (pushData.getBadge() > 0)
		{
			mBuilder.setNumber(pushData.getBadge());
		}
		
		// manage the click to display the app in the foreground; each push has its own request
		// code, and the notification id is the one passed to notify()
		PendingIntent pendingIntent = createContentPendingIntent(context, pushData.getCustomParams(), pushData.getIdentifier(), hashCode, hashCode, isLocalNotification);
		mBuilder.setContentIntent(pendingIntent);
		
		// manage sound
		if (pushData.getSound() != null && PushData.SOUND_DEFAULT_VALUE.equals(pushData.getSound()))
		{
			Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(notificationSound);
		}
		
		// manage actions
		if (pushData.getButtons() != null)
		{
			int i = hashCode + 1; // hashCode is used by the content intent
			for (CampaignButton pushButton : pushData.getButtons())
			{
				HashMap<String, String> extras = new HashMap<String, String>();
				try
				{
					// If serialization fails, the button is still added, but its intent carries no
					// button JSON.
					extras.put(EXTRA_BUTTON_JSON, pushButton.jsonRepresentation());
				}
				catch (JSONException e)
				{
					Ln.e(TAG, "Unable to serialize button " + pushButton.getIdentifier());
				}
				// Icon 0 adds the action without an icon.
				mBuilder.addAction(0, pushButton.getText(), createPendingIntent(context, pushButton.getText(), extras, pushData.getIdentifier(), i, hashCode, isLocalNotification));
				i++;
			}
		}
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same tag and id replaces the notification already shown.
		notificationManager.notify(pushData.getIdentifier(), hashCode, mBuilder.build());
	}
}
