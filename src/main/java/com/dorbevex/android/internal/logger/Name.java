/*
 * Holds the string names passed to LogManager.log and stored with each entry. log drops entries
 * whose name is empty, and every constant here is non-empty. The shown LogManager refers to four
 * of them: SYSTEM_START_SESSION, AUTO_LOCATION, AUTO_ENTER_FOREGROUND and AUTO_ENTER_BACKGROUND.
 */
package com.dorbevex.android.internal.logger;

public class Name {

    /**
     * forceNewSession logs SYSTEM_START_SESSION with type 0 right after setting the new session
     * id, so that entry always has a session.
     */
    public static final String SYSTEM_START_SESSION = "FALogNameStartSession";
    public static final String SYSTEM_END_SESSION = "FALogNameEndSession";
    public static final String SYSTEM_DURATION_SESSION = "FALogNameSessionDuration";

    public static final String SYSTEM_ADD_USER_ATTRIBUTE = "FALogNameAddUserAttribute";
    public static final String SYSTEM_REMOVE_USER_ATTRIBUTE = "FALogNameRemoveUserAttribute";
    public static final String SYSTEM_SET_USER_ATTRIBUTE = "FALogNameSetUserAttribute";
    /**
     * Its value starts with FAUserAttribute rather than the FALogName prefix shared by the other
     * constants.
     */
    public static final String SYSTEM_SET_USER_ATTRIBUTE_AGE_RANGE = "FAUserAttributeAgeRange";

    public static final String AUTO_APP_CRASH = "FALogNameApplicationCrashed";
    public static final String AUTO_CONNECTION_TYPE = "FALogNameConnectionType";
    public static final String AUTO_CONNECTION_STATUS = "FALogNameConnectionStatus";
    public static final String AUTO_APP_TERMINATED = "FALogNameApplicationTerminated";

    public static final String AUTO_TRY_REGIS_REMOTE = "FALogNameTriedRegistrationForRemoteNotificationThroughSDK";
    public static final String AUTO_OPEN_FROM_NOTIFICATION = "FALogNameApplicationOpenedFromPushMessage";
    public static final String AUTO_RECEIVE_REMOTE_NOTIFICATION = "FALogNameReceivedRemoteNotification";

    /**
     * Logged with type 3 by locationUpdate, with details of latitude and longitude joined by a
     * comma.
     */
    public static final String AUTO_LOCATION = "FALogNameLocation";

    public static final String AUTO_DISMIS_CLASSIC_CAMPAIGN = "FALogNameDismissedClassicCampaign";
    public static final String AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL = "FALogNameDismissedConversationCampaignGlobal";
    public static final String AUTO_DISMIS_CONVER_CAMPAIGN_POS = "FALogNameDismissedConversationCampaignPos";
    public static final String AUTO_DISMIS_CONVER_CAMPAIGN_NEG = "FALogNameDismissedConversationCampaignNeg";
    public static final String AUTO_DISPLAYED_RICH_CAMPAIGN = "FALogNameDisplayedConversationRichCampaign";

    public static final String AUTO_USER_OPTED_IN = "FALogNameUserOptedIn";
    public static final String AUTO_USER_OPTED_OUT = "FALogNameUserOptedOut";

    /**
     * Logged with type 3 by setSessionForeground only when the state actually changes, since a
     * repeated call with the same state returns before logging.
     */
    public static final String AUTO_ENTER_BACKGROUND = "FALogNameEnterBackground";
    public static final String AUTO_ENTER_FOREGROUND = "FALogNameEnterForeground";

    public static final String AUTO_USER_ENTERED_AREA = "FALogNameUserEnteredArea";
    public static final String AUTO_USER_EXITED_AREA = "FALogNameUserExitedArea";

    public static final String AUTO_TRIGGER_REACHED = "FALogNameTriggersReached";
    public static final String AUTO_UNLESS_CONDITION_REACHED = "FALogNameUnlessConditionsReached";
    public static final String AUTO_DID_RECEIVE_CAMPAIGN = "FALogNameDidReceiveTheCampaign";

    public static final String ERROR_MEMORY_WARNING = "FALogNameMemoryWarning";
    public static final String ERROR_CRASH = "FALogNameCrash";
}
