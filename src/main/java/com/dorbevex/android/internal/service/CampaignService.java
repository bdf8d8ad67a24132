package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.List;

/**
 * IntentService handles intents one at a time on a worker thread and stops once its queue is
 * empty. hasCurrentCampaign therefore lives only as long as this instance.
 */
public class CampaignService extends IntentService
{
	
	private static final String TAG = CampaignService.class.getName();
	
	public static final String ACTION_DISPLAY_CAMPAIGN = "com.dorbevex.internal.campaigns.DISPLAY";
	public static final String ACTION_CAMPAIGNS_STOPPED = "com.dorbevex.internal.campaigns.STOPPED";
	public static final String ACTION_CAMPAIGNS_UPDATED = "com.dorbevex.internal.campaigns.UPDATED";
	public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
	public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";
	/**
	 * Campaign delays are in seconds: a delay of 5 becomes 5 * 1000 = 5000 ms.
	 */
	private static final int DELAY_IN_MILLIS = 1000;
	private Database database;
	
	private boolean hasCurrentCampaign;
	
	// Retry settings for campaigns not yet found in database
	public static final int RETRY_COUNT = 1;
	public static final int RETRY_DELAY = 3000;
	
	public CampaignService()
	{
		super("CampaignService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The system can start this service on its own, so the SDK is initialized before
		// Hub.getDatabase() is read.
		DorbeVex.initIfNecessary(getApplicationContext());
		database = Hub.getDatabase();
	}
	
	/**
	 * Start the service with a campaign displaying action.
	 *
	 * @param context
	 * 		the application context
	 * @param campaignId
	 * 		the campaignID
	 */
	public static void displayCampaign(final Context context, final String campaignId)
	{
		Intent intent = new Intent(context, CampaignService.class);
		intent.setAction(ACTION_DISPLAY_CAMPAIGN);
		intent.putExtra(CampaignService.EXTRA_CAMPAIGN_ID, campaignId);
		context.startService(intent);
	}
	
	/**
	 * Start the service to tell campaign has stopped.
	 *
	 * @param context
	 * 		the application context
	 */
	public static void campaignsStopped(Context context)
	{
		Intent intent = new Intent(context, CampaignService.class);
		intent.setAction(ACTION_CAMPAIGNS_STOPPED);
		context.startService(intent);
	}
	
	/**
	 * Start the service to tell campaigns have been updated.
	 *
	 * @param context
	 * 		the application context
	 */
	public static void campaignsUpdated(final Context context)
	{
		Intent intent = new Intent(context, CampaignService.class);
		intent.setAction(ACTION_CAMPAIGNS_UPDATED);
		context.startService(intent);
	}
	
	
	@Override
	protected void onHandleIntent(Intent data)
	{
		String action = data.getAction();
		Ln.d(TAG, "onReceive() - action:" + action + " campaignDisplayed? " + hasCurrentCampaign);
		
		Bundle extras = data.getExtras();
		
		if (ACTION_DISPLAY_CAMPAIGN.equals(action))
		{
			String campaignId = extras.getString(EXTRA_CAMPAIGN_ID);
			Ln.d(TAG, "Displaying " + campaignId);
			displayCampaign(campaignId);
		}
		else if (ACTION_CAMPAIGNS_STOPPED.equals(action))
		{
			// Frees the slot, then tries the first current campaign.
			hasCurrentCampaign = false;
			displayCampaign(null);
			
		}
		else if (ACTION_CAMPAIGNS_UPDATED.equals(action))
		{
			displayCampaign(null);
		}
	}
	
	private void displayCampaign(String campaignId)
	{
		displayCampaign(campaignId, 0);
	}
	
	/**
	 * Show a campaign with the given id
	 *
	 * @param campaignId
	 * 		the id of the campaign (can be null, in this case, the first campaign in database is used)
	 */
	private synchronized void displayCampaign(final String campaignId, final int retryCount)
	{
		
		// Only one campaign is handled at a time. Requests arriving while one is current are
		// dropped, not queued.
		if (hasCurrentCampaign)
		{
			return;
		}
		
		Campaign campaign = retrieveCampaign(campaignId);
		
		// we might not have the campaign in cache yet if the app was move, swipe.
		if (campaign == null)
		{
			// Only explicit ids are retried. A null id with no current campaign just returns.
			if (campaignId != null && retryCount < RETRY_COUNT)
			{
				
				Hub.getCampaignHandler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						displayCampaign(campaignId, retryCount + 1);
					}
				}, RETRY_DELAY);
			}
			return;
		}
		// Set before scheduling. In this class it is cleared only by ACTION_CAMPAIGNS_STOPPED or
		// an unknown type.
		hasCurrentCampaign = true;
		// A null campaignId stands for the first current campaign: from here on the campaign is
		// known by its own identifier.
		final String identifier = campaign.getIdentifier();
		
		// For every-time campaigns, a pending display is canceled and the campaign is marked
		// viewed before being scheduled again.
		if (campaign.isEveryTime())
		{
			// Cancel
			cancelCampaignDisplay(campaign);
			// Mark as viewed
			database.markCampaignAsViewed(campaign);
		}
		
		switch (campaign.getType())
		{
			case CLASSIC:
			case EVALUATION:
			{
				Runnable callback = new Runnable()
				{
					@Override
					public void run()
					{
						Hub.getCampaignHandler().removeReference(identifier);
						// The campaign is re-read when the delay expires, so a cancellation made
						// after scheduling is seen.
						Campaign campaign = retrieveCampaign(identifier);
						if (!campaign.isCanceled())
						{
							launchDialogActivity(campaign.getDatabaseId());
						}
						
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
				};
				
				// Keyed by the campaign's identifier so the delayed display can be canceled or
				// released under that key.
				Hub.getCampaignHandler().postCancellableDelayed(callback, campaign.getDelay() * DELAY_IN_MILLIS, identifier);
			}
			
			break;
			case RICH:
			{
				Runnable callback = new Runnable()
				{
					@Override
					public void run()
					{
						Hub.getCampaignHandler().removeReference(identifier);
						Campaign campaign = retrieveCampaign(identifier);
						if (!campaign.isCanceled())
						{
							final RichCampaign richCampaign = (RichCampaign) campaign;
							if (richCampaign.isAutoDisplay())
							{
								launchRichActivity(richCampaign);
							}
							else
							{
								broadcastRichCampaignDataIntent(richCampaign);
							}
						}
						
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
				};
				
				Hub.getCampaignHandler().postCancellableDelayed(callback, campaign.getDelay() * DELAY_IN_MILLIS, identifier);
			}
			
			break;
			case LOCAL_NOTIFICATION:
			{
				if (Configuration.getPushAuthorization())
				{
					LocalNotificationCampaign localNotificationCampaign = (LocalNotificationCampaign) campaign;
					Intent intent = FaSdkReceiver.getBroadCastIntent(this, FaSdkReceiver.ACTION_LOCAL_NOTIFICATION);
					intent.putExtra(PushManager.BUNDLE_KEY_MESSAGE, localNotificationCampaign.getPushJsonData());
					// The request code comes from the id's hashCode. FLAG_UPDATE_CURRENT makes a
					// second schedule for the same campaign reuse the PendingIntent with new
					// extras, and set() with an equal PendingIntent replaces the earlier alarm.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(this, identifier.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (campaign.getDelay() * DELAY_IN_MILLIS), pendingIntent);
					// Kept so cancelCampaignDisplay can cancel this alarm later.
					Hub.getCampaignPendingIntents().put(identifier, pendingIntent);
				}
			}
			break;
			default:
				// Unknown types release the slot so the next campaign can be shown.
				hasCurrentCampaign = false;
				break;
		}
	}
	
	/**
	 * Gets a campaign. Retrieves the first campaign if the campaignId is null.
	 *
	 * @param campaignId
	 * 		the id of the campaign (can be null, in this case, the first campaign in database is used)
	 * @return campaign
	 * 		the campaign or null if it is not found.
	 */
	private Campaign retrieveCampaign(final String campaignId)
	{
		Campaign campaign = null;
		if (campaignId == null)
		{
			// A null id takes the first current campaign. Any others are logged and ignored.
			List<Campaign> campaignList = database.getCurrentCampaigns(false);
			if (campaignList.isEmpty())
			{
				Ln.d(TAG, "No campaigns");
			}
			else
			{
				if (campaignList.size() > 1)
				{
					Ln.d(TAG, "More than one campaign ! Will only treat the first one");
				}
				campaign = campaignList.get(0);
			}
		}
		else
		{
			campaign = database.getCampaign(campaignId);
		}
		return campaign;
	}
	
	private void cancelCampaignDisplay(Campaign campaign)
	{
		switch (campaign.getType())
		{
			case CLASSIC:
			case EVALUATION:
			case RICH:
				Hub.getCampaignHandler().cancelDelayed(campaign.getIdentifier());
				break;
			case LOCAL_NOTIFICATION:
			{
				PendingIntent pendingIntent = Hub.getCampaignPendingIntents().get(campaign.getIdentifier());
				// Alarms are cancelled only under the same push-authorization check used when they
				// are scheduled, and only when one was scheduled.
				if (pendingIntent != null && Configuration.getPushAuthorization())
				{
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					mgr.cancel(pendingIntent);
					Hub.getCampaignPendingIntents().remove(campaign.getIdentifier());
				}
			}
			break;
			default:
				hasCurrentCampaign = false;
				break;
		}
	}
	
	/**
	 * Start the {@link DialogActivity} intent with the faCampaignId parameter.
	 */
	private void launchDialogActivity(long faCampaignId)
	{
		Intent intent = DialogActivity.getIntent(this, faCampaignId);
		addNeededFlags(intent);
		startActivity(intent);
	}
	
	/**
	 * Start the {@link RichCampaignActivity} intent with the given campaign
	 */
	private void launchRichActivity(RichCampaign campaign)
	{
		Intent intent = RichCampaignActivity.getIntent(this, campaign);
		
		// resolveActivity returns null when no activity matches the campaign intent. In that case
		// the explicit SDK activity is used instead.
		ComponentName name = intent.resolveActivity(getPackageManager());
		Ln.d(TAG, "Component found for handling rich campaign: " + name);
		String handlerKind;
		
		if (null == name)
		{
			Ln.e(TAG, "Unable to resolve handler for " + campaign.getIntentTargetHandlerForDisplay(this) + "\n"
					+ " Please add the following configuration to AndroidManifest.xml : \n\n"
					+ " <activity android:name=\"com.dorbevex.android.internal.activities.RichCampaignActivity\"\n"
					+ "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n"
					+ "            android:configChanges=\"keyboardHidden|orientation\">\n"
					+ "            <intent-filter>\n"
					+ "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n"
					+ "                <category android:name=\"android.intent.category.BROWSABLE\" />\n"
					+ "                <category android:name=\"android.intent.category.DEFAULT\" />\n"
					+ "            </intent-filter>\n"
					+ "        </activity>"
					+ "\n Trying to use the default handler instead");
			
			intent = new Intent(this, RichCampaignActivity.class);
			RichCampaignActivity.fillIntentExtras(intent, campaign);
			handlerKind = RichCampaignActivity.FA_SDK;
		}
		else
		{
			// Report whether the SDK's own activity or an app delegate handles the campaign
			ComponentName sdkComponentName = new ComponentName(this, RichCampaignActivity.class);
			// "FASDK" means the SDK activity handles the campaign, "FADelegate" means an app
			// activity does; the value is sent with the display log.
			handlerKind = (sdkComponentName.equals(name)) ? RichCampaignActivity.FA_SDK : RichCampaignActivity.FA_DELEGATE;
		}
		
		Hub.getLogManager().log(3, Name.AUTO_DISPLAYED_RICH_CAMPAIGN, new Details(campaign.getIdentifier(), handlerKind));
		
		
		addNeededFlags(intent);
		
		startActivity(intent);
	}
	
	/**
	 * Add all needed flags to intent
	 *
	 * @param intent
	 * 		the intent to modify
	 */
	private static void addNeededFlags(Intent intent)
	{
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK is required when starting from a Service. NO_HISTORY and EXCLUDE_FROM_RECENTS
		// keep the campaign screen out of the back stack and the recents list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}
	
	/**
	 * This methods is used in several places to build an intent containing all data used by the RichCampaign object and fire the broadcast for the receiver in the App using
	 * DorbeVex SDK Library.
	 *
	 * @param richCampaign
	 */
	public void broadcastRichCampaignDataIntent(RichCampaign richCampaign)
	{
		Intent intent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");
		// This replaces the action given to the constructor. Receivers must listen for the handler
		// action.
		intent.setAction(richCampaign.getIntentTargetHandlerForBroadcast(this));
		intent.putExtra(DorbeVex.EXTRA_FA_URL, richCampaign.getUrl());
		intent.putExtra(DorbeVex.EXTRA_FA_TITLE, richCampaign.getTitle());
		intent.putExtra(DorbeVex.EXTRA_FA_CUSTOM_PARAMS, richCampaign.getCustomParameters());
		sendBroadcast(intent);
		Ln.d("BROADCAST_RICH_CAMPAIGN_DATA", "Broadcast sent");
	}
	
}
