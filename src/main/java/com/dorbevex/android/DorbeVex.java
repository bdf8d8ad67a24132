package com.dorbevex.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;

import java.util.Map;

/**
 * Static entry point for the SDK. Most calls do nothing before init has succeeded, apart from
 * logging an error.
 */
public class DorbeVex {

    public static final String EXTRA_FA_URL = "EXTRA_FA_URL";
    public static final String EXTRA_FA_TITLE = "EXTRA_FA_TITLE";
    public static final String EXTRA_FA_CUSTOM_PARAMS = "EXTRA_FA_CUSTOM_PARAMS";
    public static final String EXTRA_FA_SECTION = "EXTRA_FA_SECTION";

    private static final String TAG = DorbeVex.class.getName();
    public static final String EXTRA_FA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";

    private static Context appContext;

    /**
     * The flag is volatile so that a receiver thread sees an init done on another thread. It is
     * set only after Hub.init returns without throwing, and nothing resets it to false.
     */
    private static volatile boolean initDone = false;

    /**
     * init DorbeVex SDK. context is used to get application context and read FAID from manifest or string.xml if not sent directly.
     * Call this in your entry Activity onCreate method.
     *
     * @param context the current context
     */
    public static void init(Context context) {
        String faid = loadFaid(context);
        if (faid == null) {
            String logStr = "  <meta-data android:name=\"FAID\" android:value=\"MY_FAID_VALUE\" />";
            Ln.e(TAG, "Please insert this line in your manifest inside application tag : " + logStr);
            return;
        }
        initSdk(context, faid);

    }

    /**
     * @param context the application context must not be null
     * @param faid the application Identifier you should have sent to us after creation of your app on follow analytics website. must not be null
     */
    @Deprecated
    public static void init(Context context, String faid) {
        // This overload skips loadFaid, so faid reaches initSdk without a null or blank check.
        initSdk(context, faid);
        // Checked once initSdk has given Configuration its context
        if (Configuration.isApplicationInDebug()) {
            InstallationChecker.showSDKConfigurationInLog(context);
        }

    }

    /**
     * @param context the application context must not be null
     * @param faid the application Identifier you should have sent to us after creation of your app on follow analytics website. must not be null
     */
    private static void initSdk(Context context, String faid) {
        Ln.d(TAG, "init(" + context + ")");
        // Only the two-argument init can get here with a null context. init(Context) returns
        // earlier, because loadFaid swallows the failure and yields null.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // sdk should work with application context and lifecycle to avoid
        // memory leaks
        appContext = context.getApplicationContext();
        // If Hub.init throws, appContext is already set but initDone stays false. Guarded calls
        // then stay no-ops, and initIfNecessary tries again on the next broadcast.
        try {
            Hub.init(appContext, faid);
            initDone = true;
        } catch (Throwable throwable) {
            Ln.e(TAG, "Dorbevex init() fails");
        }

    }

    /**
     * Failures are logged and never rethrown, so a receiver keeps going even when the SDK could
     * not start.
     */
    public static void initIfNecessary(Context context){
        // with the lazy initialization of the SDK, the variable initDone can be false in a BroadcastReceiver
        // so we must ensure that the SDK is correctly initialized before using it in a BroadcastReceiver
        if (initDone) {
            return;
        } else {
            try {
                init(context);
            } catch (Throwable throwable) {
                Ln.e(TAG, "Dorbevex init() fails", throwable);
            }
        }
    }

    /**
     * Returns the device Id.
     *
     * @return the device Id.
     */
    public static String getDeviceId() {
        return Configuration.getDeviceId();
    }

    /**
     * There is no init check here. appContext is null until initSdk has run.
     */
    public static void registerGcm() {
        RequestService.registerGcm(appContext);
    }

    /**
     * Returns the GCM sender ID.
     *
     * @return GCM sender ID.
     */
    public static String getGcmSenderId() {
        return Configuration.getGcmSenderId();
    }

    /**
     * Control logging verbosity. Call setVerbose(true) to enable verbose DorbeVex logging.
     *
     * @param verbose true will enable verbose logging. False will disable
     */
    public static void setVerbose(boolean verbose) {
    	if (!isInitialized()) return;
        Ln.setVerbose(verbose);
    }

    /**
     * @param maximum_background_time_within_session time in second
     */
    public static void setMaximumBackgroundTimeWithinSession(int maximum_background_time_within_session) {
    	if (!isInitialized()) return;
        Configuration.setMaximumBackgroundTimeWithinSession(maximum_background_time_within_session);
    }

    /**
     * Get the current identified user for this session if not null.
     * @return the current identified user for this session if not null
     */
    public static String getCurrentIdentifier() {
    	if (!isInitialized()) return null;
        return Configuration.getUserId();
    }

    /**
     * Set a unique user identifier for this session
     * @param userId a unique id identifying the user for this session, or null to unset it
     */
    public static void setCurrentIdentifier(String userId) {
    	if (!isInitialized()) return;
        // Passing null clears the id in both Configuration and the log manager, which is how
        // unsetCurrentIdentifier works.
        Configuration.saveUserId(userId);
        Hub.getLogManager().setUserId(userId);
    }

    /**
     * Call this to unset the current identified user.
     */
    public static void unsetCurrentIdentifier() {
    	setCurrentIdentifier(null);
    }

    /**
     * The user id is read from the log manager, so setCurrentIdentifier must have run first. An
     * empty key or value is rejected just like a null one.
     */
    private static boolean validateUserAttributeChange(String key, String value){
    	if(Hub.getLogManager().getUserId() == null){
    		Ln.e(TAG,"ERROR: Current session is not identified, you should first call 'setCurrentIdentifier(String currentUser);' before changing it's attributes");
    		return false;
    	}
    	if(TextUtils.isEmpty(key)||TextUtils.isEmpty(value)){
    		Ln.e(TAG,"ERROR: Key or value is null or empty, this should not happen, this log will not be saved. \nKey : "+key+"\nValue : "+value);
    		return false;
    	}
    	return true;
    }

    /**
     * add user attribute with a specified value to current user
     * in a multi valued attribute, it will add one entry to the current list.
     * @param key the name of the user attribute receiving the new value
     * @param value the value that needs to be added to the user profile
     */
    public static void addUserAttribute(String key, String value) {
    	if (!isInitialized() || !validateUserAttributeChange(key, value)) return;
    	// User-attribute changes are logged with type 0. logError uses 1 and logEvent uses 2.
    	Hub.getLogManager().log(0, Name.SYSTEM_ADD_USER_ATTRIBUTE, new Details(key, value));
    }

    /**
     * remove the user attribute with the specified value
     * @param key the name of the user attribute to be removed
     * @param value the value associated to the user attribute to be removed
     */
    public static void removeUserAttribute(String key, String value) {
    	if (!isInitialized() || !validateUserAttributeChange(key, value)) return;
    	Hub.getLogManager().log(0, Name.SYSTEM_REMOVE_USER_ATTRIBUTE, new Details(key, value));
    }

    /**
     * set a user attribute with the specified key and value
     * @param key the name of the user attribute to be set
     * @param value the value associated to the user attribute to be set
     */
    public static void setUserAttribute(String key, String value) {
    	if (!isInitialized() || !validateUserAttributeChange(key, value)) return;
    	Hub.getLogManager().log(0, Name.SYSTEM_SET_USER_ATTRIBUTE, new Details(key, value));
    }

    /**
     * add an age range( == age) to the current user
     * @param age the age you want to set to the current user
     */
    public static void setUserAge(int age){
        // A range of 0 records the exact age.
        setUserAgeRange(age, 0);
    }

    /**
     * add an age range to the current user
     * @param age the age you want to set to the current user
     * @param range the range you want to set to the current user
     */
    public static void setUserAgeRange(int age, int range){
    	if (!isInitialized()) return;
    	// Zero is accepted for both values. Only negative values are rejected.
    	if(age<0 || range <0){
    		Ln.e(TAG,"ERROR: Age or range is negative, this should not happen, this log  will not be saved. \nAge : "+age+"\nRange : "+range);
    		return;
    	}
    	// Example: age 30 with range 5 is stored as "30 5". Because this goes through
    	// setUserAttribute, an identified user is required.
    	String ageRange = age +" "+range;
    	setUserAttribute(Name.SYSTEM_SET_USER_ATTRIBUTE_AGE_RANGE,ageRange);
    }

    /**
     * Log static event ('static' means : without any details) for follow. It will be displayed on Follow analytics in all impacted pages.
     *
     * @param eventName takes an arbitrary value for the event.
     */
    public static void logEvent(String eventName) {
        log(2, eventName, null);
    }

    /**
     * Log event with details for follow. It will be displayed on followe analytics in all impacted pages.
     *
     * @param eventName takes an arbitrary value for the event.
     * @param details takes event details for the event as an arbitrary value.
     */
    public static void logEvent(String eventName, String details) {
        log(2, eventName, new Details(details));
    }

    /**
     * Log event with details for follow. It will be displayed on Follow analytics in all impacted pages.
     *
     * @param eventName takes an arbitrary value for the event.
     * @param details takes event details as an arbitrary key/value pairs
     */
    public static void logEvent(String eventName, Map<String, ?> details) {
        log(2, eventName, new Details(details));
    }

    /**
     * Log static error ('static' means : without any details) for follow. It will be displayed on Follow analytics in all impacted pages.
     *
     * @param errorName takes an arbitrary value for the event.
     */
    public static void logError(String errorName) {
        log(1, errorName, null);
    }

    /**
     * Log error with details for follow. It will be displayed on Follow analytics in all
     * impacted pages.
     *
     * @param errorName takes an arbitrary value for the event.
     * @param details takes error details for the event as an arbitrary value.
     */
    public static void logError(String errorName, String details) {
        log(1, errorName, new Details(details));
    }

    /**
     * Log error with details for follow. It will be displayed on Follow analytics in
     * all impacted pages.
     *
     * @param errorName takes an arbitrary value for the event.
     * @param details takes error details for the error as an arbitrary key/value pairs
     */
    public static void logError(String errorName, Map<String, ?> details) {
        log(1, errorName, new Details(details));
    }

    /**
     * Check if sending of logs was previously authorized by user.
     *
     * @return true if it was previously authorized by the user.
     */
    public static boolean getCollectLogsAuthorization() {
        // The authorization getters and setters below do not check init and go straight to
        // Configuration.
        return Configuration.getCollectLogsAuthorization();
    }

    /**
     * Define if sending of logs for user is authorized or not.
     *
     * @param authorization the flag for logs sending
     */
    public static void setCollectLogsAuthorization(boolean authorization) {
        Configuration.setCollectLogsAuthorization(authorization);
    }

    /**
     * Check if sending of localisation logs was previously authorized by user.
     *
     * @return true if it was previously authorized by the user.
     */
    public static boolean getCollectLocationLogsAuthorization() {
        return Configuration.getCollectLocationLogsAuthorization();
    }

    /**
     * Define if sending of localisation logs for user is authorized or not.
     *
     * @param authorization the flag for logs sending
     */
    public static void setCollectLocationLogsAuthorization(boolean authorization) {
        Configuration.setCollectLocationLogsAuthorization(authorization);
    }

    /**
     * Check if sending of location logs is currently authorized.
     *
     * @return true if it is currently authorized.
     */
    public static boolean canCollectLocationLogs() {
        return Configuration.canCollectLocationLogs();
    }

    /**
     * Check if sending of logs is currently authorized by the user.
     *
     * @return true if it is currently authorized by the user.
     */
    public static boolean canCollectLogs() {
        return Configuration.canCollectLogs();
    }

	/**
     * Check if push messages was previously authorized by user.
     *
     * @return true if they were authorized by user.
     */
    public static boolean getPushAuthorization() {
        return Configuration.getPushAuthorization();
    }

    /**
     * Define if sending push messages for this user is authorized or not.
     *
     * @param push the flag for push authorization
     */
    public static void setPushAuthorization(boolean push) {
        Configuration.setPushAuthorization(push);
    }

    /**
     * Display a focusable popup to ask the user for sending push notifications
     * allowed.
     *
     * @param message the message to display as a legend of the checkbox
     * @param positiveLabel the button label allowing the input change to have
     *            effect.
     * @param negativeLabel the button label allowing the input to have no
     *            effect.
     * @param parentView the view containing the popup
     */
    public static void pushAuthorization(String title, String message, String positiveLabel, String negativeLabel, Activity parentView) {
    	if (!isInitialized()) return;
        Configuration.pushAuthorization(title, message, positiveLabel, negativeLabel, parentView);
    }

    /**
     * Ask the user whether sending of logs is allowed.
     *
     * @param message the message to display
     * @param positiveLabel the button label allowing the input change to have
     *            effect.
     * @param negativeLabel the button label allowing the input to have no
     *            effect.
     * @param parentView the activity showing the request
     */
    public static void sendLogAuthorization(String title, String message, String positiveLabel, String negativeLabel, Activity parentView) {
    	if (!isInitialized()) return;
        Configuration.sendLogAuthorization(title, message, positiveLabel, negativeLabel, parentView);
    }

    /**
     * Set the localisation logs authorization according to whether a location
     * permission has been granted. Only parentView is used.
     *
     * @param parentView the activity used to check the permission
     */
    public static void sendLocationAuthorization(String title, String message, String positiveLabel, String negativeLabel, Activity parentView) {
    	if (!isInitialized()) return;
        // title, message and both labels are ignored. Only the location permission of parentView
        // decides the flag.
        Configuration.setCollectLocationLogsAuthorization(PermissionsUtils.hasGrantedLocationPermission(parentView));
    }

    /**
     * Set the localisation logs authorization according to whether a location
     * permission has been granted.
     *
     * @param context the context.
     */
    public static void sendLocationAuthorization(Context context) {
    	if (!isInitialized()) return;
        Configuration.setCollectLocationLogsAuthorization(PermissionsUtils.hasGrantedLocationPermission(context));
    }

    /**
     * An error is logged every time a guarded call arrives before init has succeeded.
     */
    private static final boolean isInitialized(){
    	if(!initDone){
    		Ln.e(TAG, "DorbeVex has not been initialized !");
    	}
    	return initDone;
    }

    /**
	 * <p>
	 * Set the customized MessageHandler to change behavior for push &
	 * in-application messages.
	 * </p>
     *
	 * @param messageHandler the handler to use
	 * @see com.dorbevex.android.MessageHandler
	 */
	public static void setMessageHandler(MessageHandler messageHandler) {
		// There is no init check, so a handler can be set before init.
		Hub.INSTANCE.setMessageHandler(messageHandler);
	}

	private static String loadFaid(Context context) {
		try {
			// metaData is null when the manifest declares none. The resulting exception is caught,
			// and the lookup falls through to the "faid" string resource.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundles = ai.metaData;
			String faid = bundles.getString("FAID");
			// A blank value counts as absent, which lets the lookup fall through to the next
			// source.
			if (faid != null && faid.trim().length() > 0) {
				return faid;
			}
		} catch (Exception ignore) {
		}
		try {
			// getIdentifier returns 0 when the resource is missing. getString(0) then throws,
			// which is caught, so the method returns null.
			int resId = context.getResources().getIdentifier("faid", "string", context.getPackageName());
			String faid = context.getString(resId);
			if (faid != null && faid.trim().length() > 0) {
				return faid;
			}
		} catch (Exception ignore) {
		}
		return null;
	}

	private static void log(int logType, String name, Details details){
		if (!isInitialized()) return;
		// A null or blank name skips logging. A name longer than the limit is truncated and still
		// logged.
		String validatedName = EventNameValidator.validateEventName(name);
		if (validatedName == null) {
            Ln.e(TAG, "Cannot log null as name; logging skipped " + validatedName);
			return;
		}
		// Only the one-argument logEvent and logError pass null here. Every other overload wraps
		// its details, even a null String.
		if (details == null) {
			Hub.getLogManager().log(logType, validatedName);
		} else {
			Hub.getLogManager().log(logType, validatedName, details);
		}

	}
}
