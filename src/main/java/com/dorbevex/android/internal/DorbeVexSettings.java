/*
 * Package-private constants read by Configuration. They hold the request timeout and retry count,
 * the default session length and authorization flags, the manifest meta-data key for a test
 * platform and the production endpoint templates.
 */
package com.dorbevex.android.internal;

class DorbeVexSettings {

    static final int    REQUEST_TIMEOUT              = 25 * 1000; // 25 seconds
    static final String DORBEVEX_SDK_VERSION       = "3.1.0";
    static final String DORBEVEX_SDK_PLATFORM      = "Android";
    /**
     * In seconds; the starting value of Configuration's session duration.
     */
    static final int    DEFAULT_SESSION_DURATION     = 120; // seconds
    static final boolean DEFAULT_PUSH_AUTHORIZATION      = true;
    static final boolean DEFAULT_COLLECT_LOGS_AUTHORIZATION = true;
    /**
     * Off by default, and it counts only together with the collect-logs flag, which defaults on.
     */
    static final boolean DEFAULT_COLLECT_LOCATION_LOGS_AUTHORIZATION = false;
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final int REQUEST_RETRY_VALUE = 10;
    /**
     * Name of the manifest meta-data key that Configuration.getUrls reads to rebase every
     * endpoint.
     */
    static final String URL_BUILD_PACK_TEST_PLATFORM = "URL_BUILD_PACK_TEST_PLATFORM";
    static final String SERVICE_DOMAIN_PROD = "https://auth.sdk-backend.example/api/deployment";
    static final String SERVICE_ID_PROD = "https://%s.sdk-backend.example/api/sessionId";
    static final String SEND_LOGS_PROD = "https://%s.sdk-backend.example/api/logs";
    static final String SEND_ATTRIBUTE_PROD = "https://%s.sdk-backend.example/api/attribute_values";
    static final String CAMPAIGNS_PROD = "https://%s.sdk-backend.example/api/campaigns";
    static final String NOTIFICATION_PROD = "https://%s.sdk-backend.example/api/notification";
}
