/*
 * Checks whether the host app is set up for the SDK by reading its own package data: the FAID
 * value, location permission grants, and whether the SDK's services, receiver and activities are
 * named in its manifest. The same private checks feed three outputs: an HTML checklist for an
 * AlertDialog, an error message naming the first failure, and a fine-location warning;
 * showSDKConfigurationInLog sends the last two to the log. The FAID is read two ways: the
 * checklist looks only at a string resource, while the error path also reads manifest meta-data.
 */
package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.GcmService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;

import java.util.List;

public class InstallationChecker {

	/**
	 * Names come from the SDK classes themselves and are compared with equals against
	 * ServiceInfo.name and ActivityInfo.name, which the package manager reports fully qualified,
	 * so moving a class keeps the checks in step.
	 */
	private static final String SIGNATURE_CAMPAIGN_SERVICE = CampaignService.class.getName();
	private static final String SIGNATURE_REQUEST_SERVICE = RequestService.class.getName();
	private static final String SIGNATURE_STORAGE_SERVICE = StorageService.class.getName();
	private static final String SIGNATURE_GCM_SERVICE = GcmService.class.getName();
	private static final String SIGNATURE_FASDK_RECEIVER = FaSdkReceiver.class.getName();
	private static final String SIGNATURE_RICH_CAMPAIGN_ACTIVITY = RichCampaignActivity.class.getName();
	private static final String SIGNATURE_DIALOG_ACTIVITY = DialogActivity.class.getName();
	private static final String GCM_RECEIVE_FILTER = "com.google.android.c2dm.intent.RECEIVE";
	private static final String IID_RECEIVE_FILTER = "com.google.android.gms.iid.InstanceID";

	private InstallationChecker() {
	}

	/**
	 * Runs every check up front, then lays the results out as HTML lines joined by br tags and
	 * converts them to a Spanned for a dialog message. A missing coarse permission or component
	 * gets the cross mark, while a missing fine permission gets only the lighter mark because only
	 * geofencing depends on it. Example: fine denied and everything else present gives five
	 * check-marked lines and one warn-marked line with the geofencing note.
	 */
	public static Spanned createValidatorMessage(Activity activity) {
		Context context=activity.getApplicationContext();
		String ok="✅";
		String ko="❎";
		String warn="❕";
		String br="<br/>";

		boolean faid=hasFAID(context);
		boolean coarse=PermissionsUtils.hasCoarseLocationPermission(context);
		boolean fine=PermissionsUtils.hasFineLocationPermission(context);
		boolean servicesOK=hasDeclaredSDKServices(context);
		boolean receiversOK=hasDeclaredSDKReceivers(context);
		boolean activitiesOK=hasDeclaredSDKActivities(context);

		StringBuilder sb=new StringBuilder();
		sb.append("<b>Configuration</b>").append(br);
		sb.append(faid ? ok : ko).append(" FAID is defined").append(br);


		sb.append(br).append("<b>Manifest</b>").append(br);
		sb.append(coarse ? ok : ko).append(" Coarse location permission").append(br);
		sb.append(fine ? ok : warn).append(" Fine location permission");
		if(!fine){
			sb.append(" (geofencing features won't work)");
		}
		sb.append(br);
		sb.append(servicesOK ? ok : ko).append(" SDK services are all declared");
		if(!servicesOK){
			sb.append(" (please check the documentation)");
		}

		sb.append(br);
		sb.append(receiversOK ? ok : ko).append(" SDK receivers are all declared");
		if(!receiversOK){
			sb.append(" (please check the documentation)");
		}
		sb.append(br);
		sb.append(activitiesOK ? ok : ko).append(" SDK activities are all declared");
		if(!activitiesOK){
			sb.append(" (please check the documentation)");
		}
		sb.append(br);

		return Html.fromHtml(sb.toString());

	}

	/**
	 * Looks up a string resource named faid in the app's own package at run time; getIdentifier
	 * returns 0 when none exists, and an empty value also counts as absent. Manifest meta-data is
	 * not consulted here, unlike loadFaid.
	 */
	public static boolean hasFAID( Context context) {
		int id = context.getResources().getIdentifier("faid", "string", context.getPackageName());
		if(id != 0) {
			String faid = context.getString(id);
			if(faid.length() > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Asks the package manager for every service answering the InstanceID intent and returns true
	 * only if one of them belongs to this app's package; matches from other packages are ignored.
	 */
	private static boolean hasDeclaredCustomInstanceIDListener(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfos =
				pm.queryIntentServices(new Intent(IID_RECEIVE_FILTER),
						PackageManager.GET_SERVICES);
		for (ResolveInfo info : resolveInfos) {
			if (context.getPackageName().equals(info.serviceInfo.packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans the services in the app's own manifest and sets one flag per SDK service, and all four
	 * flags must be set. Example: Campaign, Request and Storage declared but GcmService absent
	 * leaves one flag false, so the result is false. Unrelated services are ignored.
	 */
	private static boolean hasDeclaredSDKServices(Context context){
		boolean hasDeclaredSDKCampaignService=false;
		boolean hasDeclaredSDKRequestService=false;
		boolean hasDeclaredSDKStorageService=false;
		boolean hasDeclaredSDKGcmService=false;
		
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES	);
			ServiceInfo[] services=packageInfo.services;
			// null when the manifest declares no service
			if(services==null){
				return false;
			}
			for(ServiceInfo serviceInfo : services){
				if(serviceInfo.name.equals(SIGNATURE_CAMPAIGN_SERVICE)){
					hasDeclaredSDKCampaignService=true;
				}else if(serviceInfo.name.equals(SIGNATURE_REQUEST_SERVICE)){
					hasDeclaredSDKRequestService=true;
				}else if(serviceInfo.name.equals(SIGNATURE_STORAGE_SERVICE)){
					hasDeclaredSDKStorageService=true;
				}else if(serviceInfo.name.equals(SIGNATURE_GCM_SERVICE)){
					hasDeclaredSDKGcmService=true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			//not possible
			return false;
		}
		return hasDeclaredSDKCampaignService && hasDeclaredSDKRequestService && hasDeclaredSDKStorageService && hasDeclaredSDKGcmService;
	}

	/**
	 * Only one receiver is required, so the scan returns as soon as FaSdkReceiver is found; its
	 * intent filter is not inspected.
	 */
	private static boolean hasDeclaredSDKReceivers(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			ActivityInfo[] receivers=packageInfo.receivers;
			// null when the manifest declares no receiver
			if(receivers==null){
				return false;
			}
			for(ActivityInfo activityInfo : receivers){
				if(activityInfo.name.equals(SIGNATURE_FASDK_RECEIVER)){
					return true;
				}
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			//not possible
			return false;
		}
	}
	
	/**
	 * Same flag pattern as the service check, requiring both RichCampaignActivity and
	 * DialogActivity; the theme and configChanges shown in the error text are not verified.
	 */
	private static boolean hasDeclaredSDKActivities(Context context){
		boolean hasDeclaredRichCampaignActivity=false;
		boolean hasDeclaredDialogActivity=false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES	);
			ActivityInfo[] activities=packageInfo.activities;
			// null when the manifest declares no activity
			if(activities==null){
				return false;
			}
			for(ActivityInfo activityInfo : activities){
				if(activityInfo.name.equals(SIGNATURE_RICH_CAMPAIGN_ACTIVITY)){
					hasDeclaredRichCampaignActivity=true;
				}else if(activityInfo.name.equals(SIGNATURE_DIALOG_ACTIVITY)){
					hasDeclaredDialogActivity=true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			//not possible
			return false;
		}
		return hasDeclaredRichCampaignActivity && hasDeclaredDialogActivity;
	}

	
	/**
	 * Runs the checks in a fixed order (FAID, coarse permission, services, receivers, activities)
	 * and returns the text for the first one that fails, or null when all pass, so a caller sees
	 * one problem at a time. Fine location is left to getWarningMessage.
	 */
	public static String getErrorMessage(Context context) {
		// loadFaid accepts either manifest meta-data or the string resource, so this can pass
		// where the checklist's hasFAID fails, for example with only a meta-data entry.
		boolean hasFAID=loadFaid(context)!=null;
		if(!hasFAID){
			return "FAID is not correctly define in a string. Please check documentation";
		}
		boolean hasCoarsePermission = PermissionsUtils.hasCoarseLocationPermission(context);
		if (!hasCoarsePermission) {
			String coarsePermissionClass="android.permission.ACCESS_COARSE_LOCATION";
			String coarsePermission = "<uses-permission android:name=\""+coarsePermissionClass+"\"/>";
			return "Permission "+coarsePermissionClass+" is required by fa sdk. Add "+coarsePermission+"in your manifest";
		}
		
		boolean hasDeclaredSDKServices=hasDeclaredSDKServices(context);
		if(!hasDeclaredSDKServices){
			// The snippet is manifest XML for the user to copy; it lists every service whichever
			// one is absent, since the check does not report which flag was false.
			String declarationContent="<service android:name=\"com.dorbevex.android.internal.service.StorageService\"/>\n" +
			"        <service android:name=\"com.dorbevex.android.internal.service.CampaignService\"/>\n" +
			"        <service android:name=\"com.dorbevex.android.internal.service.RequestService\"/>"+
			"  <service android:name=\"com.dorbevex.android.internal.service.GcmService\" android:exported=\"false\">\n" +
					"            <intent-filter>\n" +
					"                <action android:name=\"com.google.android.c2dm.intent.RECEIVE\" />\n" +
					"            </intent-filter>\n" +
					"        </service>";
		   return "These services \n "+declarationContent+"  are required by fa-sdk. Check the documentation to add them in your manifest";
       }
		
		boolean hasDeclaredSDKReceivers=hasDeclaredSDKReceivers(context);
		if(!hasDeclaredSDKReceivers){
			String declarationContent="<receiver android:name=\"com.dorbevex.android.internal.listener.FaSdkReceiver\">\n"+
					"            <intent-filter>\n"+
					"                <action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />\n"+
					"            </intent-filter>\n"+
					"        </receiver>";
			return "This receivers \n "+declarationContent+"  and these actions are required by fa-sdk. Check the documentation to add them in your manifest";
		}
		
		boolean hasDeclaredSDKActivities=hasDeclaredSDKActivities(context);
		if(!hasDeclaredSDKActivities){
			String declarationContent="  <!-- FOLLOW SDK ACTIVITIES -->\n"+
					"        <activity\n"+
					"                android:name=\"com.dorbevex.android.internal.activities.RichCampaignActivity\"\n"+
					"                android:configChanges=\"keyboardHidden|orientation\"/>\n"+
					"        <activity\n"+
					"                android:name=\"com.dorbevex.android.internal.activities.DialogActivity\"\n"+
					"                android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n"+
					"                android:configChanges=\"keyboardHidden|orientation\"/>";
			return "These activities \n "+declarationContent+"  are required by fa-sdk. Check the documentation to add  theme in your manifest";
		}
		return null;
	}


	/**
	 * Tries the FAID meta-data entry first and falls back to the faid string resource, swallowing
	 * each lookup's failure so the next step runs. A null metaData bundle throws at getString and
	 * is caught; an id of 0 makes context.getString throw, also caught, and only then is the hint
	 * logged and null returned. An empty resource string is returned as is and counts as present.
	 */
	private static String loadFaid(Context context){
		String faid=null;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			faid = bundle.getString("FAID");
		} catch (Exception e) {
		}
		
		if(faid!=null) {
			return faid;
		}
		
		try {
			int id = context.getResources().getIdentifier("faid", "string", context.getPackageName());
			return context.getString(id);
		}catch (Exception e){

		}
		String meta="  <meta-data android:name=\"FAID\" android:value=\"FAID VALUE\" />";
		Ln.e( DorbeVex.class.getSimpleName(),"Please insert this line in your manifest inside application tag : "+meta );
		return null;
	}
	
	/**
	 * Returns a hint only when fine location is not granted; coarse permission and component
	 * checks belong to getErrorMessage.
	 */
	public static String getWarningMessage(Context context)  {
		boolean hasFineLocationPermission = PermissionsUtils.hasFineLocationPermission(context);
		if (!hasFineLocationPermission) {
			String finePermissionClass="android.permission.ACCESS_FINE_LOCATION";
			String finePermission = "<uses-permission android:name=\""+finePermissionClass+"\"/>";
			return "Geofencing need permission "+finePermissionClass+" to work. Add  "+finePermission+"in your manifest if you use geofencing";
		}
		return null;
	}
	
	/**
	 * Both messages are computed independently, so a warning is still logged when an error was
	 * found, each at its own log level.
	 */
	public static void showSDKConfigurationInLog(Context context){
		String errorMessage= getErrorMessage(context);
		if(errorMessage!=null){
			Ln.e( DorbeVex.class.getSimpleName(), errorMessage);
		}
		String warnMessage= getWarningMessage(context);
		if(warnMessage!=null){
			Ln.w(DorbeVex.class.getSimpleName(), warnMessage);
		}
	}

	/**
	 * Takes an Activity because an AlertDialog needs an activity context for its window; the
	 * dialog has only a title and the checklist message, with no buttons, and is shown at once.
	 */
	public static void displaySDKConfigurationCheckingInDialog(Activity activity) {
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setTitle("FA SDK Integration Check");
		builder.setMessage(createValidatorMessage(activity));

		AlertDialog dialog = builder.create();
		dialog.show();
	}


}
