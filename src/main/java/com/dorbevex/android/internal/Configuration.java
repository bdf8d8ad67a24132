/*
 * Keeps the SDK's process-wide settings in one enum singleton. Persisted flags and counters live
 * in a private SharedPreferences file. The session duration, id, endpoint URLs, package info and
 * screen idiom stay in memory only. init must run before anything else, because nearly every
 * accessor reads the stored context or preferences and would throw NullPointerException before it.
 * Authorization setters write a flag, then recompute whether location logs may be collected and
 * notify registered listeners only when that combined answer flips. Push authorization and device
 * token setters reset the sent flag and ask RequestService to sync the token, while endpoint URLs
 * are built once on first request.
 */
package com.dorbevex.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The single constant INSTANCE carries all state, and the static methods reach it directly, so
 * callers never hold a reference.
 */
public enum Configuration {

    // forge for singleton
    INSTANCE;

    // logs tag
    private static final String TAG = Configuration.class.getName();

    /**
     * The value is in milliseconds: 25 * 1000 gives 25000.
     */
    public static final int getRequestTimeout() {
        return DorbeVexSettings.REQUEST_TIMEOUT;
    }

    public static final int getRequestRetryCount() {
        return DorbeVexSettings.REQUEST_RETRY_VALUE;
    }

    // preference file name
    private static final String PREFS_NAME = "dorbevex_preferences";

    // setting names
    private static final String SETTING_PUSH_AUTHORIZATION            = "push_authorization";
    private static final String SETTING_COLLECT_LOGS_AUTHORIZATION    = "collect_logs_authorization";
    private static final String SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION = "collect_location_logs_authorization";
    private static final String SETTING_DEVICE_TOKEN                  = "device_token";
    /**
     * Stores the build number that was current when the token was saved, so getDeviceToken can
     * drop a token from an older build.
     */
    private static final String SETTING_DEVICE_TOKEN_VERSION          = "device_token_version";
    private static final String SETTING_DEVICE_TOKEN_SENT             = "device_token_sent";
    /**
     * Wall-clock milliseconds of the last token save, used by setDeviceToken for its one-hour
     * resend window.
     */
    private static final String SETTING_DEVICE_TOKEN_LAST_UPLOAD      = "device_token_last_upload";
    private static final String SETTING_APP_LAUNCH_COUNT              = "app_launch_count";

    // idioms
    private static final String IDIOM_TABLET = "tablet";
    private static final String IDIOM_PHONE  = "phone";

    // config change listener
    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean canCollect);
    }

    /**
     * Set once by init; later init calls see true and return without replacing the context or
     * preferences.
     */
    private boolean          init            = false;
    private Context          context;
    private SharedPreferences settings;
    private String           interfaceIdiom;
    /**
     * In seconds. It starts at the default of 120 and is never persisted, so a value set through
     * setMaximumBackgroundTimeWithinSession lasts only for the process.
     */
    private int              sessionDuration = DorbeVexSettings.DEFAULT_SESSION_DURATION;
    /**
     * Cache filled by getPackageInfo; it stays null while loading fails, so a later call tries
     * again.
     */
    private PackageInfo      packageInfo     = null;

    // configuration change listeners
    private final List<ConfigurationChangeListener> listeners = new ArrayList<ConfigurationChangeListener>();

    // stack of URL deployment
    private static class UrlPack {
        /**
         * One field per endpoint. Instances are built only by getUrls and kept in urlPack.
         */
        public String serviceDomain;
        public String sessionId;
        public String sendLog;
        public String campaigns;
        public String notifications;
        public String attribute;
    }

    /**
     * Null until the first URL getter calls initUrlPack and then reused, so a meta-data change is
     * seen only after the process restarts.
     */
    private UrlPack urlPack = null;
    private static final String CUSTOMER_ID = "customer_id";
    /**
     * Held only in memory, so Hub.init sets it again on every start.
     */
    private String dorbeVexId;

    /**
     * Sets the singleton context.<p/>
     */
    public static void init(Context context) {
        // Only the first call takes effect; a later call with another Context is ignored.
        if (INSTANCE.init)
            return;

        INSTANCE.context  = context;
        // MODE_PRIVATE limits the file to this app's own user id.
        INSTANCE.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        INSTANCE.init = true;
    }

    public static synchronized String getSubdomainUrl() {
        // All six URL getters lock the Configuration class, so initUrlPack runs under one lock and
        // the pack is built once.
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.serviceDomain;
    }

    public static synchronized String getSessionIdUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.sessionId;
    }

    public static synchronized String getSendLogsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.sendLog;
    }

    public static synchronized String getUploadAttributeUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.attribute;
    }

    public static synchronized String getCampaignsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.campaigns;
    }

    public static synchronized String getNotificationsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.notifications;
    }

    public static synchronized void setDorbeVexId(String faid) {
        INSTANCE.dorbeVexId = faid;
    }

    public static synchronized String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static String getGcmSenderId() {
        return DorbeVexSettings.GCM_SENDER_ID;
    }

    // configuration change listener handling
    public void addListener(ConfigurationChangeListener l) {
        // Kept in the order they were added; a listener added twice is notified twice, and
        // removeListener drops only its first occurrence.
        listeners.add(l);
    }

    public void removeListener(ConfigurationChangeListener l) {
        listeners.remove(l);
    }

    public static void sendLocationAuthorization(String title, String message,
                                                 String positiveButtonTitle,
                                                 String negativeButtonTitle, Activity activity) {
        // The choice is stored only when a button is pressed; showing the dialog changes nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //to collect location logs by user authorization
        DialogInterface.OnClickListener authorizationListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Positive stores true and negative stores false; any other button value leaves
                // the setting as it was.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Configuration.setCollectLocationLogsAuthorization(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Configuration.setCollectLocationLogsAuthorization(false);
                        break;
                    default:
                        //nothing to do
                }
            }
        };

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonTitle, authorizationListener)
                .setNegativeButton(negativeButtonTitle, authorizationListener);

        builder.create().show();
    }

    public static void sendLogAuthorization(String title, String message, String positiveButtonTitle,
                                            String negativeButtonTitle, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //to send log by user authorization
        DialogInterface.OnClickListener authorizationListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Goes through setCollectLogsAuthorization, so listeners may be notified and an
                // opt-in or opt-out event is logged on either answer.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Configuration.setCollectLogsAuthorization(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Configuration.setCollectLogsAuthorization(false);
                        break;
                    default:
                        //nothing to do
                }
            }
        };

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonTitle, authorizationListener)
                .setNegativeButton(negativeButtonTitle, authorizationListener);

        builder.create().show();
    }

    public static void pushAuthorization(String title, String message, String positiveButtonTitle,
                                         String negativeButtonTitle, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //to receive push by user authorization
        DialogInterface.OnClickListener authorizationListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // setPushAuthorization ignores an unchanged answer, so picking the same button
                // again triggers no token sync.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Configuration.setPushAuthorization(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Configuration.setPushAuthorization(false);
                        break;
                    default:
                        //nothing to do
                }
            }
        };

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonTitle, authorizationListener)
                .setNegativeButton(negativeButtonTitle, authorizationListener);

        // show returns at once; the answer arrives later through the click listener.
        builder.create().show();
    }

    public static boolean isApplicationInDebug() {
        // Tests the FLAG_DEBUGGABLE bit in the application's flags; any other bits are masked
        // away.
        return 0 != (INSTANCE.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Returns high level perception of session duration (in seconds).
     */
    public static float getSessionTimeout() {
        // Same value as getMaximumBackgroundTimeWithinSession, widened from int to float; 120
        // unless changed.
        return Configuration.getMaximumBackgroundTimeWithinSession();
    }

    ///////////////////////
    // HTTP CONFIG INFOS //
    ///////////////////////

    public static String getSdkVersion() {
        return "3.3.0-SNAPSHOT";
    }

    public static String getSdkPlatform() {
        return DorbeVexSettings.DORBEVEX_SDK_PLATFORM;
    }

    public static int getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset at the current instant includes daylight saving, and dividing milliseconds by
        // 1000 gives seconds. A zone at UTC+2 gives 7200000 / 1000 = 7200, and zones west of UTC
        // give negative values.
        return tz.getOffset(new Date().getTime()) / 1000;
    }

    public static int getMaximumBackgroundTimeWithinSession() {
        return INSTANCE.sessionDuration;
    }

    public static void setMaximumBackgroundTimeWithinSession(int seconds) {
        // No range check: zero or negative values are stored as given.
        INSTANCE.sessionDuration = seconds;
    }

    /////////////////
    // USER LOGIN  //
    /////////////////

    public static String getUserId() {
        // Null when no id was saved, or after saveUserId(null) cleared it.
        return INSTANCE.settings.getString(CUSTOMER_ID, null);
    }

    public static void saveUserId(final String userId) {
        // Passing null removes the key instead of storing a null.
        INSTANCE.savePreference(CUSTOMER_ID, userId);
    }

    //////////////////////////////
    // COLLECT LOGS AUTHORIZATION  //
    /////////////////////////////

    public static boolean getCollectLogsAuthorization() {
        return INSTANCE.settings.getBoolean(
                SETTING_COLLECT_LOGS_AUTHORIZATION,
                DorbeVexSettings.DEFAULT_COLLECT_LOGS_AUTHORIZATION
        );
    }

    public static void setCollectLogsAuthorization(boolean authorized) {
        // Location logging needs both flags, so changing this one can flip it. The combined answer
        // is read before and after the write to detect that.
        boolean canCollectLocationLogsBefore = canCollectLocationLogs();

        INSTANCE.savePreference(SETTING_COLLECT_LOGS_AUTHORIZATION, authorized);

        boolean canCollectLocationLogsNow = canCollectLocationLogs();

        if (canCollectLocationLogsBefore != canCollectLocationLogsNow) {
            // Example: with location authorization true, switching this flag from true to false
            // turns canCollectLocationLogs from true to false, so listeners get false. With
            // location authorization false nothing flips and no listener is called.
            triggerOnCanCollectLocationLogsChanged(canCollectLocationLogsNow);
        }

        // The event is logged on every call, even when the stored value was already the same. The
        // log manager only exists once Hub.init has run.
        final String logName = authorized ? Name.AUTO_USER_OPTED_IN : Name.AUTO_USER_OPTED_OUT;
        Hub.getLogManager().log(3, logName);
    }
    //////////////////////////////
    // COLLECT LOCATION LOGS AUTHORIZATION  //
    /////////////////////////////

    public static boolean getCollectLocationLogsAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, DorbeVexSettings.DEFAULT_COLLECT_LOCATION_LOGS_AUTHORIZATION);
    }

    public static void setCollectLocationLogsAuthorization(boolean authorized) {
        // Uses the same before-and-after comparison; while the general log flag is false the
        // combined answer stays false, so the flag is stored but no listener hears about it.
        boolean canCollectLocationLogsBefore = canCollectLocationLogs();

        INSTANCE.savePreference(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, authorized);

        boolean canCollectLocationLogsNow = canCollectLocationLogs();

        if (canCollectLocationLogsBefore != canCollectLocationLogsNow) {
            triggerOnCanCollectLocationLogsChanged(canCollectLocationLogsNow);
        }
    }

    private static void triggerOnCanCollectLocationLogsChanged(boolean canCollectLocationLogs) {
        // Listeners are called synchronously on the thread that changed the setting, in the order
        // they were added.
        for (ConfigurationChangeListener l : INSTANCE.listeners) {
            l.onCanCollectLocationLogsChanged(canCollectLocationLogs);
        }
    }

    // based on setting and availability return true/false
    public static boolean canCollectLocationLogs() {
        // Both flags must be true. Their defaults are true and false, so location logs stay off
        // until they are explicitly authorized.
        return getCollectLogsAuthorization() && getCollectLocationLogsAuthorization();
    }

    public static boolean canCollectLogs() {
        return getCollectLogsAuthorization();
    }

    //////////////////
    // PUSH SETTING //
    //////////////////

    /**
     * Returns the last push authorization status that was set
     *
     * @return push authorization status
     */
    public static boolean getPushAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
    }

    /**
     * Save the new push authorization status and trigs
     * the token synchronization when the authorization value changes
     *
     * @param authorized push authorization status
     */
    @SuppressLint("CommitPrefEdits")
    public static void setPushAuthorization(boolean authorized) {
        // Reads with the same default as getPushAuthorization. On a fresh install a first call
        // with true therefore matches the default, and nothing is written or synced.
        boolean previousAuthorization = INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);

        // save only if authorization status changes
        if (previousAuthorization != authorized) {
            final SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.putBoolean(SETTING_PUSH_AUTHORIZATION, authorized);
            // mark the token as not sent
            editor.putBoolean(SETTING_DEVICE_TOKEN_SENT, false);
            // Both keys go into one edit, so the new flag and the cleared sent flag are stored
            // together before the sync starts.
            PrefsUtils.commitOrApply(editor);

            // A sync starts only on an actual change, using the context stored by init.
            RequestService.syncPushToken(INSTANCE.context);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static synchronized String getDeviceToken() {
        // A missing version reads as Integer.MIN_VALUE before the comparison; after an app update
        // the stored version no longer matches the current build number.
        final int version = INSTANCE.settings.getInt(SETTING_DEVICE_TOKEN_VERSION, Integer.MIN_VALUE);
        if (version != getBuildNumber()) {
            // reset token on Build Number change
            Ln.d(TAG, "Build number changes (previous : " + version + " - current : " + getBuildNumber() + ")");
            final SharedPreferences.Editor editor = INSTANCE.settings.edit();
            // Token, version and sent flag are cleared together, so the method returns null until
            // setDeviceToken stores a token for the new build.
            editor.remove(SETTING_DEVICE_TOKEN);
            editor.remove(SETTING_DEVICE_TOKEN_VERSION);
            editor.remove(SETTING_DEVICE_TOKEN_SENT);
            PrefsUtils.commitOrApply(editor);
        }
        return INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
    }

    public static synchronized boolean isDeviceTokenSent() {
        // Defaults to false, so a token never marked as sent counts as unsent.
        return INSTANCE.settings.getBoolean(SETTING_DEVICE_TOKEN_SENT, false);
    }

    public static synchronized void setDeviceTokenSent(boolean deviceTokenSent) {
        INSTANCE.savePreference(SETTING_DEVICE_TOKEN_SENT, deviceTokenSent);
    }

    @SuppressLint("CommitPrefEdits")
    public static synchronized void setDeviceToken(String deviceToken) {
        final String previousRegid = INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
        final long previousUploadMillis = INSTANCE.settings.getLong(SETTING_DEVICE_TOKEN_LAST_UPLOAD, 0);
        // The upload window below is measured from this clock against the last local save, not
        // against a confirmed server upload.
        final long currentTimeMillis = System.currentTimeMillis();
        // Only update the token on server if:
        // - 1: we had no previously saved token
        // - 2: the previous token changes
        // - 3: the last upload is more than 1 hour old
        if ((deviceToken != null && !deviceToken.equals(previousRegid)) ||
                (deviceToken != null && previousRegid == null) ||
                // if it is more than 1 hour after the last upload -> upload again
                (deviceToken != null && currentTimeMillis > previousUploadMillis + 3600000l)
                ) {
            // Reached for any non-null token that differs from the stored one, including when none
            // is stored, or once more than 3600000 ms have passed. Example: a token saved at time
            // T is skipped at T plus 30 minutes but saved and synced again at T plus 61 minutes; a
            // null token never gets here.
            final SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.putString(SETTING_DEVICE_TOKEN, deviceToken);
            // Ties the token to the current build, so getDeviceToken keeps it only until the build
            // number changes.
            editor.putInt(SETTING_DEVICE_TOKEN_VERSION, getBuildNumber());
            editor.putLong(SETTING_DEVICE_TOKEN_LAST_UPLOAD, currentTimeMillis);
            // Marked unsent, so isDeviceTokenSent reports false until setDeviceTokenSent(true) is
            // called.
            editor.putBoolean(SETTING_DEVICE_TOKEN_SENT, false);
            PrefsUtils.commitOrApply(editor);

            RequestService.syncPushToken(INSTANCE.context);
        }
    }

    ////////////////////
    // DEVICE INFOS   //
    ////////////////////

    public static String getDeviceId() {
        // Read from the secure settings table on each call; it is not cached.
        return Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceType() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOs() {
        return Build.VERSION.RELEASE;
    }

    public static String getLang() {
        // Locale.toString joins language and country, as in en_US.
        return INSTANCE.context.getResources().getConfiguration().locale.toString();
    }

    public static String getMcc() {
        // Configuration.mcc is 0 when it is undefined, which gives the string 0; getMnc works the
        // same way.
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mcc);
    }

    public static String getMnc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mnc);
    }

    public static boolean isJailbroken() {
        boolean rooted;
        try {
            // Files commonly present on rooted devices
            String[] listOfRootedFiles = {
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/system/su",
                    "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu",
                    "/system/app/Superuser.apk"
            };

            // Any one existing path makes the result true. Once it is true, the short-circuit ||
            // skips the remaining exists checks.
            rooted = false;

            for (int i = 0; i < listOfRootedFiles.length; i++) {
                rooted = rooted || new File(listOfRootedFiles[i]).exists();
            }

        } catch (Throwable t) {
            // Any throwable from a file check is swallowed and reported as not rooted, instead of
            // propagating.
            rooted = false;
        }

        return rooted;
    }

    /////////////
    // BUNDLE  //
    /////////////

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName() {
        // Null when package info can't be loaded.
        final PackageInfo pi = INSTANCE.getPackageInfo();
        if (pi != null) {
            return pi.versionName;
        }

        return null;
    }

    public static int getBuildNumber() {
        final PackageInfo pi = INSTANCE.getPackageInfo();
        if (pi != null) {
            return pi.versionCode;
        }

        // Returns -1 when package info is unavailable; getDeviceToken and setDeviceToken then use
        // -1 as the build number.
        return -1;
    }

    /////////////////////////
    // INTERFACE ENV INFOS //
    /////////////////////////

    public static String getInterfaceIdiom() {
        // Cached after the first call. determineInterfaceIdiom never returns null, so later calls
        // skip measuring the screen.
        if (INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        }

        INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();

        return INSTANCE.interfaceIdiom;
    }

    public static int getAppLaunchCount() {
        // Returns 0 before the first increment.
        return INSTANCE.settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    public static void incrementAppLaunchCount() {
        // Reads and then writes in separate preference operations; the first call stores 0 + 1 =
        // 1.
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, getAppLaunchCount() + 1);
    }

    ///////////////
    // INTERNALS //
    ///////////////

    private void initUrlPack() {
        // Called only from the synchronized static URL getters, which serialize this null check.
        if (urlPack == null) {
            urlPack = getUrls();
        }
    }

    /**
     * Every field is a production constant. All but serviceDomain contain a %s that callers must
     * fill in before use. When the app's manifest names a test platform base URL in the
     * URL_BUILD_PACK_TEST_PLATFORM meta-data, each URL keeps its path on that base instead.
     */
    private UrlPack getUrls() {
        String base = null;
        try {
            // Reads the manifest's application meta-data; a missing bundle or a missing key leaves
            // base null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            base = metaData != null ? metaData.getString(DorbeVexSettings.URL_BUILD_PACK_TEST_PLATFORM) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and base stays null, so the production URLs are used.
            Ln.e(TAG, "cannot read meta-data", e);
        }
        UrlPack pack = new UrlPack();
        pack.serviceDomain = onPlatform(base, DorbeVexSettings.SERVICE_DOMAIN_PROD);
        pack.sessionId = onPlatform(base, DorbeVexSettings.SERVICE_ID_PROD);
        pack.sendLog = onPlatform(base, DorbeVexSettings.SEND_LOGS_PROD);
        pack.campaigns = onPlatform(base, DorbeVexSettings.CAMPAIGNS_PROD);
        pack.notifications = onPlatform(base, DorbeVexSettings.NOTIFICATION_PROD);
        pack.attribute = onPlatform(base, DorbeVexSettings.SEND_ATTRIBUTE_PROD);
        return pack;
    }

    private static String onPlatform(String base, String url) {
        // Keeps the text from the first /api/ onward and puts base in front of it. With base B and
        // a constant whose path is /api/logs, the result is B/api/logs, and any %s in the host
        // part is dropped. Every constant passed here contains /api/; one without it would make
        // indexOf return -1 and substring throw.
        return base == null ? url : base + url.substring(url.indexOf("/api/"));
    }

    private synchronized PackageInfo getPackageInfo() {
        // Synchronized, so concurrent callers share one load. A failed load leaves null, and the
        // next call retries.
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        try {
            // Flags 0 requests no optional sections; versionName and versionCode are still filled.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(TAG, "cannot load version name", e);
        }

        return null;
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(final String key, final String value) {
        final SharedPreferences.Editor editor = settings.edit();
        // Removing instead of storing lets readers fall back to their own default, such as null in
        // getUserId.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(final String key, boolean value) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(final String key, int value) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void deletePreference(final String key) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        PrefsUtils.commitOrApply(editor);
    }

    private String determineInterfaceIdiom() {
        try {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // Pixels divided by dots per inch give the physical inches along each axis.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            // Example: 1080 by 1920 pixels at 400 dpi gives 2.7 by 4.8 inches, and sqrt(7.29 +
            // 23.04) is about 5.51, which counts as a phone.
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

            // A screen diagonal of 6 inches or more is a tablet
            if (size >= 6) {
                return IDIOM_TABLET;
            }

            return IDIOM_PHONE;
        } catch (Exception e) {
            // Any exception is logged and falls back to phone, so the idiom is never null.
            Ln.e(TAG, "An issue occured when determining idioms", e);
            return IDIOM_PHONE;
        }
    }

}
