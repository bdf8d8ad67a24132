/*
 * Holds the string keys that the network package uses to write and read JSON. JsonUtils builds
 * each log entry from the JSON_LOG_* keys, and each session from JSON_LOG_SESSION_ID plus a
 * JSON_LOG_LOGS array of those entries. Attribute entries use the JSON_ATTRIBUTE_* keys. The class
 * is package-private, so only code in this package can see the constants.
 */
package com.dorbevex.android.internal.network;

class Constants {

    public static final String FAID = "FAID";

    //JSON
    public static final String JSON_SUCCESS = "success";
    public static final String JSON_RESULT = "result";
    /**
     * Has the same value as FAID above, so both constants name one key.
     */
    public static final String JSON_FAID = "FAID";
    public static final String JSON_SERVICE_DOMAIN = "service_domain";
    public static final String JSON_SESSION_DATA = "sessionData";
    public static final String JSON_BUILD_NUMBER = "buildNumber";
    public static final String JSON_TIMEZONE = "timezone";
    public static final String JSON_SDK_PLATFORM = "sdkPlatform";
    public static final String JSON_SDK_VERSION = "sdkVersion";
    public static final String JSON_DEVICE_MODEL = "deviceModel";
    public static final String JSON_BUNDLE_ID = "bundleId";
    public static final String JSON_LANG = "lang";
    public static final String JSON_OS = "OS";
    public static final String JSON_INTERFACE_IDIOM = "interfaceIdiom";
    public static final String JSON_DEVICE_ID = "deviceId";
    public static final String JSON_JAILBROKEN = "jailbroken";
    public static final String JSON_BUNDLE_VERSION = "bundleVersion";
    public static final String JSON_DEVICE_TYPE = "deviceType";
    public static final String JSON_SESSION_TIMEOUT = "sessionTimeout";
    public static final String JSON_MCC = "MCC";
    public static final String JSON_MNC = "MNC";
    public static final String JSON_SESSION_ID = "sessionId";
    /**
     * Same value as JSON_SESSION_ID; JsonUtils writes each session's id under this constant.
     */
    public static final String JSON_LOG_SESSION_ID = "sessionId";
    public static final String JSON_LOG_SESSIONS = "sessions";
    public static final String JSON_LOG_LOGS = "logs";
    /**
     * JsonUtils fills this key with the log date formatted by DateUtils.DATE_FORMATTER.
     */
    public static final String JSON_LOG_DATE = "logDate";
    public static final String JSON_LOG_TYPE = "logType";
    public static final String JSON_LOG_USER_ID = "logUserId";
    public static final String JSON_LOG_DETAILS = "logDetails";
    public static final String JSON_LOG_NAME = "logName";

    public static final String JSON_DEVICE_TOKEN = "deviceToken";
    public static final String JSON_ACCEPT_ALERT = "acceptAlert";
    public static final String JSON_ACCEPT_SOUND = "acceptSound";
    public static final String JSON_ACCEPT_BADGE = "acceptBadge";

    public static final String JSON_KEY_ATTRIBUTE = "customer_attribute_values";
    public static final String JSON_KEY_ATTRIBUTE_SORT = "sort";
    public static final String JSON_ATTRIBUTE_CUSTOMER_ID = "customer_id";
    public static final String JSON_ATTRIBUTE_CUSTOMER_ID_TYPE = "customer_id_type";
    public static final String JSON_ATTRIBUTE_KEY = "attribute_key";
    /**
     * JsonUtils writes this key only when the attribute value is non-null.
     */
    public static final String JSON_ATTRIBUTE_VALUE = "attribute_value";
    public static final String JSON_API_KEY = "api_key";
    /**
     * Written only when the attribute reports that it has an action type.
     */
    public static final String JSON_ATTRIBUTE_ACTION_TYPE = "action_type";
}
