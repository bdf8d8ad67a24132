/*
 * Runs the library's network work on an IntentService worker thread. Static helpers start the
 * service with an action, onHandleIntent sends each action to a private handler, and a handler
 * that returns false schedules a retry alarm. The central pass, executePendingActions, resolves a
 * domain URL, then registers for GCM, syncs the push token, assigns server session ids, uploads a
 * capped batch of logs and loads campaigns, each step reporting whether work remains. State shared
 * across passes lives in a private SharedPreferences file: the domain URL and its fetch time, the
 * last pass time, and GCM and campaign request flags that stay set until the request succeeds.
 * Request URLs are built by inserting the stored domain into a configured format string, so
 * handlers call loadDomainUrl before building them.
 */
package com.dorbevex.android.internal.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.AttributeManager;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RequestService extends IntentService {

	private static final String TAG = RequestService.class.getName();

	/**
	 * Private preferences file for the domain URL, its fetch time, the last pass time and the two
	 * request flags.
	 */
	private static final String PREFS_NAME = "dorbevex_pending";
	
	public static final String ACTION_PENDING_ADDED = "com.dorbevex.internal.request.PENDING_ADDED";
	public static final String ACTION_EXECUTE_PENDING_ACTIONS = "com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS";
	public static final String ACTION_LOAD_CAMPAIGNS = "com.dorbevex.internal.request.LOAD_CAMPAIGNS";
	public static final String ACTION_SYNC_PUSH_TOKEN = "com.dorbevex.internal.request.SYNC_PUSH_TOKEN";
	public static final String ACTION_REGISTER_GCM = "com.dorbevex.internal.request.REGISTER_GCM";
	
	public static final String EXTRA_ASAP = "com.dorbevex.internal.request.ASAP";
	public static final String EXTRA_DISPLAY_CAMPAIGN_IF_ANY = "com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY";

	
	/**
	 * The domain is fetched again only when more than 3 closed sessions are queued and more than
	 * 30000 ms have passed since the last fetch.
	 */
	private static final int MAX_NB_OF_QUEUED_SESSIONS_BEFORE_FETCHING_DOMAIN_AGAIN = 3;
	/**
	 * The log cap and the byte cap below both bound one upload built by prepareForSending.
	 */
	private static final int MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST = 100;
	private static final int MIN_TIME_IN_MILLIS_BEFORE_FETCHING_DOMAIN_AGAIN = 30000;
	private static final int MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST = 65000;
	
	/**
	 * Minimum spacing between passes, counted from the start time of the last pass.
	 */
	private static final int EXECUTE_PENDING_INTERVAL = 10000;
	
	private static final String PREFS_LAST_PENDING_EXECUTION_TIME = "com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME";
	private static final String PREFS_DOMAIN_URL = "com.dorbevex.prefs.DOMAIN_URL";
	private static final String PREFS_DOMAIN_URL_TIME = "com.dorbevex.prefs.DOMAIN_URL_TIME";
	/**
	 * Set to true before a GCM registration attempt and cleared only once a token is obtained, so
	 * registerPendingGcm retries it on a later pass.
	 */
	private static final String PREFS_GCM_REQUESTED = "com.dorbevex.prefs.GCM_REQUESTED";
	/**
	 * Set to true before a campaign load and cleared once the campaigns request is made, so
	 * loadPendingCampaigns retries a load that could not get a domain URL.
	 */
	private static final String PREFS_LOAD_CAMPAIGNS_REQUESTED = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED";

	private static final String ACTION_FORCE_UPLOAD_ATTRIBUTE = "com.dorbevex.attribute.upload";
	
	/**
	 * Cached so that setting and cancelling the alarm use the same PendingIntent object.
	 */
	private static PendingIntent sendPendingLogsIntent;
	private SharedPreferences prefs;
	
	private Database database;
	private RequestManager requestManager;
	/**
	 * Token whose send request is in flight, paired with pendingPushAuthorized; null when no send
	 * is in flight.
	 */
	private String pendingPushToken;
	private boolean pendingPushAuthorized;

	/**
	 * True from scheduling an alarm until the next pass starts, so at most one alarm is set
	 * between passes; static so it outlives the service instance.
	 */
	private static boolean alarmSet = false;
	
	public RequestService() {
		super("RequestService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialization runs before the database is taken from Hub, and runs again for each
		// intent in onHandleIntent.
		DorbeVex.initIfNecessary(getApplicationContext());
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		database = Hub.getDatabase();
		requestManager = new RequestManager();
	}

	/**
	 * With asap true the pass runs at once; otherwise only an alarm is set.
	 */
	public static void pendingAdded(Context context, boolean asap) {
		Intent intent = new Intent(context, RequestService.class);
		intent.setAction(ACTION_PENDING_ADDED);
		intent.putExtra(EXTRA_ASAP, asap);
		context.startService(intent);
	}

	public static void executePendingActions(Context context) {
		Intent intent = new Intent(context, RequestService.class);
		intent.setAction(ACTION_EXECUTE_PENDING_ACTIONS);
		context.startService(intent);
	}

	public static void loadCampaigns(Context context, boolean displayCampaignIfAny) {
		Intent intent = new Intent(context, RequestService.class);
		intent.setAction(ACTION_LOAD_CAMPAIGNS);
		intent.putExtra(EXTRA_DISPLAY_CAMPAIGN_IF_ANY, displayCampaignIfAny);
		context.startService(intent);
	}

	public static void syncPushToken(Context context) {
		Intent intent = new Intent(context, RequestService.class);
		intent.setAction(ACTION_SYNC_PUSH_TOKEN);
		context.startService(intent);
	}
	
	public static void executeUploadAttributesRequest(Context context){
		Intent intent = new Intent(context, RequestService.class);
		intent.setAction(ACTION_FORCE_UPLOAD_ATTRIBUTE);
		context.startService(intent);
	}

	public static void registerGcm(Context context) {
		Intent intent = new Intent(context, RequestService.class);
		intent.setAction(ACTION_REGISTER_GCM);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DorbeVex.initIfNecessary(getApplicationContext());
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		boolean done = true;
		if (ACTION_PENDING_ADDED.equals(action)) {
			// The extra is always present on intents built by pendingAdded.
			boolean asap = extras.getBoolean(EXTRA_ASAP);
			pendingAdded(asap);
		} else if (ACTION_EXECUTE_PENDING_ACTIONS.equals(action)) {
			executePendingActions();
		} else if (ACTION_LOAD_CAMPAIGNS.equals(action)) {
			boolean displayCampaignIfAny = extras.getBoolean(EXTRA_DISPLAY_CAMPAIGN_IF_ANY);
			done = loadCampaigns(displayCampaignIfAny);
		} else if (ACTION_SYNC_PUSH_TOKEN.equals(action)) {
			done = syncPushToken();
		} else if (ACTION_REGISTER_GCM.equals(action)) {
			done = registerGcm();
		} else if (ACTION_FORCE_UPLOAD_ATTRIBUTE.equals(action)) {
			done = uploadAttribute();
		} 
		if (!done) {
			enablePendingAlarm();
		}
	}

	private void pendingAdded(boolean asap) {
		// Without connectivity nothing is run or scheduled here.
		if (isConnectivityAvailable()) {
			if (asap) {
				// The existing alarm is cancelled because the pass run right now makes it
				// redundant; the pass itself resets alarmSet.
				cancelExecutePendingActionsAlarm(this);
				executePendingActions();
			} else {
				// The alarm fires 10 s after the last pass started, or at once if no pass has ever
				// run.
				enablePendingAlarm();
			}
		}
		
	}

	@SuppressLint("CommitPrefEdits")
	private void executePendingActions() {
		Ln.d(TAG, "executePendingActions()");
		// alarmSet is reset first so a step that fails later in this pass can schedule a fresh
		// alarm. The start time is stored before the connectivity check, so even a pass skipped
		// for lack of network pushes back the next alarm's delay, and that early return sets no
		// alarm.
		alarmSet = false;
		PrefsUtils.commitOrApply(prefs.edit().putLong(PREFS_LAST_PENDING_EXECUTION_TIME, System.currentTimeMillis()));
		
		boolean exec = true;
		boolean pendingRemaining = false;
		
		if (!isConnectivityAvailable()) {
			Ln.d(TAG, "Cannot execute pending actions, no connectivity");
			return;
		}
		
		// This is the only caller that passes true, so only full passes refetch the domain because
		// of queued closed sessions.
		exec &= loadDomainUrl(true);
		if (!exec) {
			Ln.d(TAG, "Cannot execute pending actions, no valid domain URL");
			pendingRemaining = true;
		}
		if (exec) {
			// Every step runs even if an earlier one failed, and |= keeps any failure. GCM
			// registration comes before token sync, so a token it obtains can be sent in the same
			// pass; session ids come before logs.
			pendingRemaining |= !registerPendingGcm();
			pendingRemaining |= !syncPushToken();
			pendingRemaining |= !loadSessionIds();
			pendingRemaining |= !sendSomePendingLogs();
			pendingRemaining |= !loadPendingCampaigns();
		}
		if (pendingRemaining) {
			enablePendingAlarm();
		}
	}
	
	@SuppressLint("CommitPrefEdits")
	private boolean loadDomainUrl(boolean checkClosedSessions) {
		boolean result = true;
		String domainUrl = prefs.getString(PREFS_DOMAIN_URL, null);
		long now = System.currentTimeMillis();
		boolean update = false;
		if (domainUrl == null) {
			update = true;
		} else if (checkClosedSessions && database.countClosedSessions() > MAX_NB_OF_QUEUED_SESSIONS_BEFORE_FETCHING_DOMAIN_AGAIN) {
			long lastSubdomainTime = prefs.getLong(PREFS_DOMAIN_URL_TIME, 0);
			if (now - lastSubdomainTime > MIN_TIME_IN_MILLIS_BEFORE_FETCHING_DOMAIN_AGAIN) {
				update = true;
			}
		}
		if (update) {
			// The subdomain URL is itself formatted with whatever domain is currently stored.
			URL url = getUrl(Configuration.getSubdomainUrl());
			String faid = Configuration.getDorbeVexId();
			String newDomainUrl = requestManager.getUrlSubdomain(faid, url);
			SharedPreferences.Editor editor = prefs.edit();
			if (TextUtils.isEmpty(newDomainUrl)) {
				editor.remove(PREFS_DOMAIN_URL);
				editor.remove(PREFS_DOMAIN_URL_TIME);
				result = false;
			} else {
				editor.putString(PREFS_DOMAIN_URL, newDomainUrl);
				editor.putLong(PREFS_DOMAIN_URL_TIME, now);
			}
			PrefsUtils.commitOrApply(editor);
		}
		return result;
	}

	/**
	 * Requests one id per session that lacks one; a failed request leaves that session without an
	 * id, the loop goes on with the rest, and false is returned.
	 */
	private boolean loadSessionIds() {
		boolean complete = true;
		List<Session> sessions = database.getSessionsWithoutSessionId();
		for (Session session : sessions) {
			String sessionId = getNewSessionId();
			if (sessionId == null) {
				complete = false;
			} else {
				database.setSessionId(session.getLocalId(), sessionId);				
			}
		}
		return complete;
	}

	private String getNewSessionId() {
		String faid = Configuration.getDorbeVexId();
		URL url = getUrl(Configuration.getSessionIdUrl());
		String configurationString = RequestManager.getJsonConfiguration();
		return requestManager.getSessionId(faid, url, configurationString);
	}
	
	private boolean isPendingPushToken(String pushToken, boolean pushAuthorized) {
		// pushToken must be non-null because equals is called on it; syncPushToken returns before
		// reaching here when the token is null.
		return pendingPushToken != null && pushToken.equals(pendingPushToken) && pushAuthorized == pendingPushAuthorized;
	}
	
	private void setPendingPushToken(String pushToken, boolean pushAuthorized) {
		pendingPushToken = pushToken;
		pendingPushAuthorized = pushAuthorized;
	}
	
	private void cancelPendingPushToken(String pushToken, boolean pushAuthorized) {
		// Only the matching pair is cleared; pendingPushAuthorized keeps its value, which is
		// harmless because the null check comes first.
		if (isPendingPushToken(pushToken, pushAuthorized)) {
			pendingPushToken = null;
		}
	}
	
	/**
	 * The sent flag, token and authorization are read under the Configuration lock as one
	 * consistent snapshot, while the network call runs outside it. A missing token or one already
	 * sent counts as done.
	 */
	private boolean syncPushToken() {
		boolean complete = true;
		String token;
		boolean pushAuthorized;
		synchronized (Configuration.class) {
			if (Configuration.isDeviceTokenSent()) {
				return true;
			}
			token = Configuration.getDeviceToken();
			if (token == null) {
				return true;
			}
			pushAuthorized = Configuration.getPushAuthorization();
		}
		if (!isPendingPushToken(token, pushAuthorized)) {
			complete = sendPushTokenNow(token, pushAuthorized);
		}
		return complete;
	}

	private boolean sendPushTokenNow(String token, boolean pushAuthorized) {
		String faid = Configuration.getDorbeVexId();
		String deviceId = Configuration.getDeviceId();
		String bundleId = Configuration.getBundleId();
		URL url = getUrl(Configuration.getNotificationsUrl());
		// The pair is marked as in flight before the request. While it stays marked, syncPushToken
		// reports success for that same pair without sending again; a failed request unmarks it.
		setPendingPushToken(token, pushAuthorized);
		if (requestManager.sendNotificationToken(faid, url, deviceId, token, bundleId, pushAuthorized)) {
			cancelPendingPushToken(token, pushAuthorized);
			// The sent flag is set only if Configuration still holds the same pair; if the token
			// or authorization changed during the request, the flag stays false and the next sync
			// sends the new pair.
			synchronized (Configuration.class) {
				if (token.equals(Configuration.getDeviceToken()) &&
						pushAuthorized == Configuration.getPushAuthorization()) {
					Configuration.setDeviceTokenSent(true);
				}
			}
			return true;
		}
		cancelPendingPushToken(token, pushAuthorized);
		return false;
	}
	
	private boolean loadPendingCampaigns() {
		if (prefs.getBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false)) {
			return loadCampaigns(false);
		}
		return true;
	}

	@SuppressLint("CommitPrefEdits")
	private boolean loadCampaigns(boolean displayCampaignIfAny) {
		// Below API level 8 the load reports done without doing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return true;
		}
		boolean complete = false;
		// The flag is persisted before the domain lookup, so if the lookup fails it stays set and
		// a later pass retries the load.
		PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, true));
		if (loadDomainUrl(false)) {
			List<Campaign> campaigns = getCampaigns();
			// Cleared once the request is made, even when it returns null, so a null answer is not
			// retried.
			PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false));
			if (campaigns == null) {
				Ln.d(TAG, "No Campaigns returned by API");
				return true;
			}
			// update campaigns in db
			List<Campaign> currentCampaigns = database.getCurrentCampaigns();
			for (Campaign currentCampaign : currentCampaigns) {
				if (!campaigns.contains(currentCampaign)) {
					currentCampaign.setViewed(true);
					database.updateCampaign(currentCampaign);
					database.deleteCampaignTriggers(currentCampaign);
				}
			}
			for (Campaign campaign : campaigns) {
				try {
					long result = database.insertCampaign(campaign);
					if (result < 0) {
						Log.d(TAG, "Campaign already exists in db : " + campaign.getIdentifier());
					}
				} catch (SQLiteConstraintException e) {
					Ln.d(TAG, "Campaign already exists in db : " + campaign.getIdentifier());
				}
			}
			// Only explicit loadCampaigns intents can ask for display; pending reloads pass false.
			if (displayCampaignIfAny) {
				// notify CampaignService
				Ln.d(TAG, "notify campaigns updated");
				CampaignService.campaignsUpdated(this);
			}
			complete = true;
		}
		return complete;
	}
	
	private List<Campaign> getCampaigns() {
		String faid = Configuration.getDorbeVexId();
		String deviceId = Configuration.getDeviceId();
		String lang = Configuration.getLang();
		String bundleId = Configuration.getBundleId();
		URL url = getUrl(Configuration.getCampaignsUrl());
		return requestManager.getCampaigns(faid, url, deviceId, lang, bundleId);
	}

	private boolean sendSomePendingLogs() {
		String faid = Configuration.getDorbeVexId();
		URL url = getUrl(Configuration.getSendLogsUrl());
		List<Session> filteredLogsSessions = new ArrayList<Session>();
		List<Session> allSessions = database.getSessions();
		// complete from prepareForSending tells whether logs remain beyond this batch; a failed
		// upload also reports false.
		boolean complete = prepareForSending(allSessions, filteredLogsSessions);
		if (requestManager.sendLogsToServer(faid, url, filteredLogsSessions)) {
			// mark logs sent
			for (Session session : filteredLogsSessions) {
				for (com.dorbevex.android.internal.object.Log log : session.getNotSentLogs()) {
					database.markLogSent(log);
				}
			}
            //attribute upload 
            uploadAttribute();
			// remove useless data
			deleteAllSentAndClosedSessions();
		} else {
			complete = false;
		}
		return complete;
	}

    private boolean uploadAttribute(){
        // All current attributes are read and, on success, exactly that list is deleted, so
        // attributes stored during the request stay for the next upload.
        if (!loadDomainUrl(false)) {
            return false;
        }
        String faid = Configuration.getDorbeVexId();
        URL url = getUrl(Configuration.getUploadAttributeUrl());
        List<Attribute> attributes = database.getAttributes();
        // Only the attributes the backend accepted are removed; on failure they stay pending.
        if (requestManager.upload(faid, AttributeManager.init(this).getSor(), url, attributes)) {
            database.deleteAttributes(attributes);
            return true;
        }
        return false;
    }
	/**
	 * Filter the logs to send on the server : From the given sessions list, it adds to the filtered list the minimum number of sessions, 
	 * with each the right number of logs to send :
	 * <ul>
     *     <li> not more than {@link RequestService#MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST} logs must be sent </li>
     *     <li> not more than {@link RequestService#MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST} bytes must be sent </li>
	 * </ul>
	 * @param sessions the sessions from which logs may be sent
	 * @param filteredLogsSessions the filtered list
	 * @return <code>true</code> if there are not more sessions to send. <code>false</code> else.
	 */
	private boolean prepareForSending(List<Session> sessions, List<Session> filteredLogsSessions) {
		boolean complete = true;
		int maxNbOfLogsToSendPerRequest = MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST;
		boolean stop = false;
		boolean atLeastOne = false;
		for (Session session : sessions) {
			// totalSize is the byte size of the logs already accepted in earlier sessions.
			// Example: A has 60 unsent logs and B has 70; A gives 60, leaving a budget of 40; B's
			// query for 41 returns 41, the extra is dropped, complete becomes false and B gives
			// 40; a later session asks for 1 log, drops it and adds nothing.
			int totalSize = RequestManager.getSessionsByteSize(filteredLogsSessions);
			// The limit shrinks as logs are accepted, so the total across all sessions stays
			// within the cap.
			List<com.dorbevex.android.internal.object.Log> logs = database.getNotSentLogsForSession(session.getLocalId(), maxNbOfLogsToSendPerRequest + 1);
			if (logs.size() > maxNbOfLogsToSendPerRequest) {
				// The extra log only tells that more logs remain
				logs.remove(logs.size() - 1);
				complete = false;
			}
			List<com.dorbevex.android.internal.object.Log> logsToSend = new ArrayList<com.dorbevex.android.internal.object.Log>();
			// The session now holds the growing batch list, so it is sent with only these logs.
			session.setLogs(logsToSend);
			for (com.dorbevex.android.internal.object.Log log : logs) {
				int sessionSize = RequestManager.getSessionByteSize(session) + RequestManager.getLogByteSize(log);
				// The !atLeastOne clause lets the first log through even when it alone exceeds the
				// byte cap, so one oversized log cannot block every later request. sessionSize
				// covers the logs already put in logsToSend, because the session now holds that
				// list, and this log's own size.
				if ((maxNbOfLogsToSendPerRequest > 0 && totalSize + sessionSize <= MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST) || !atLeastOne) {
					logsToSend.add(log);
					atLeastOne = true;
					maxNbOfLogsToSendPerRequest--;
				} else {
					complete = false;
					// Exceeding the byte cap ends the scan across all sessions, not just this one.
					stop = true;
					break;				
				}
			}
			// Sessions with no accepted logs are left out of the upload.
			if (!logsToSend.isEmpty()) {
				filteredLogsSessions.add(session);
			}
			if (stop) {
				break;
			}
		}
		Ln.d(TAG, "Found sessions to send : " + filteredLogsSessions);
		return complete;
	}


	/**
	 * Delete closed sessions, with their logs, once all of their logs
	 * have been sent.
	 */
	private void deleteAllSentAndClosedSessions() {
		// Reloads every log of each closed session; a session is deleted only if it has at least
		// one log and all are sent, so closed sessions with no logs are kept.
		List<Session> sessions = database.getSessions();
		for (Session session : sessions) {
			if (session.isClosed()) {
				session.setLogs(database.getLogsForSession(session.getLocalId()));
				if (session.getNotSentLogs().size() == 0 && session.getLogs().size() > 0) {
					database.deleteSessionAndLogs(session);
					Ln.d(TAG, "Deleted session and logs : " + session);
				}
			}
		}
	}

	
	private boolean isConnectivityAvailable() {
		return NetworkUtils.isActiveNetworkAvailable(this);
	}
	
	private URL getUrl(String urlString) {
		// The format string gets the stored domain as its only argument; a malformed result is
		// logged and null is returned to the caller.
		String domainUrl = prefs.getString(PREFS_DOMAIN_URL, null);
		String string = String.format(urlString, domainUrl);
		try {
			return new URL(string);
		} catch (MalformedURLException e) {
			Ln.e(TAG, "Cannot generate url", e);
			return null;
		}
	}
	

	private boolean registerPendingGcm() {
		if (prefs.getBoolean(PREFS_GCM_REQUESTED, false)) {
			return registerGcm();
		}
		return true;
	}
	
	@SuppressLint("CommitPrefEdits")
	private boolean registerGcm() {
		// The flag is persisted before the attempt and cleared only when a token is obtained. The
		// method returns true once the domain URL loads even without a token, while the flag
		// remains set so the next pass tries again.
		boolean complete = false;
		PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_GCM_REQUESTED, true));
		if (loadDomainUrl(false)) {
			String token = retrieveToken(Configuration.getGcmSenderId());
			if (token != null) {
				Configuration.setDeviceToken(token);
				PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_GCM_REQUESTED, false));
			}
			complete = true;
		}
		return complete;
	}
	
	/**
	* Retrieve the GCM registration token, or null if it cannot be obtained.
	*/
	private String retrieveToken(String senderId) {
		// Null comes back when Play Services are unavailable, when getToken throws IOException, or
		// when the token is blank.
		if(ApiVersionChecker.checkPlayServices(this)) {
			try {	        
				InstanceID instanceId = InstanceID.getInstance(this);
				String registrationId = instanceId.getToken(senderId, "GCM");
				if (registrationId == null || registrationId.trim().length() == 0) {
					return null;
				}
				return registrationId;
			} catch (IOException e) {
				Ln.e(TAG, "Cannot retrieve registration Id", e);
			}
		} else {
			Ln.d(TAG, "Google PlayServices not available");
		}
		return null;
	}
	
	/**
	 * Set an alarm so that pending actions are executed a while later.<br>
	 * Avoid creating several alarms.
	 */
	private void enablePendingAlarm() {
		// delay = last pass start + 10000 - now. Example: a pass that started 4 s ago gives 6000
		// ms; one 15 s ago gives -5000, clamped to 0 later; no pass ever run gives 0.
		if (!alarmSet) {
			alarmSet = true;
			long lastSending = prefs.getLong(PREFS_LAST_PENDING_EXECUTION_TIME, 0);
			int delay;
			if (lastSending == 0) {
				delay = 0;
			} else {
				long now = System.currentTimeMillis();
				delay = (int) (lastSending + EXECUTE_PENDING_INTERVAL - now);
			}
			setExecutePendingActionsAlarm(delay);
		}
	}
	
	private void setExecutePendingActionsAlarm(int delay) {
		if (delay < 0) {
			delay = 0;
		}
		Ln.d(TAG, "Set an 'execute pending actions' alarm with a delay of " + delay + "ms");
		AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getExecutePendingActionsIntent(this);
		long time = System.currentTimeMillis();
		long targetAlarm = time + delay; 
		// RTC_WAKEUP wakes the device at the target wall-clock time, and setting an alarm for the
		// same PendingIntent replaces any earlier one.
		alarm.set(AlarmManager.RTC_WAKEUP, targetAlarm, pendingIntent);
	}
	
	public static void cancelExecutePendingActionsAlarm(Context context) {
		// alarmSet is not reset here; the pass that pendingAdded runs right after this call resets
		// it.
		Ln.d(TAG, "Cancel any 'execute pending actions' alarm");
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getExecutePendingActionsIntent(context);
		alarm.cancel(pendingIntent);
	}
	
	private static PendingIntent getExecutePendingActionsIntent(Context context) {
		// Built once with request code 0 and the execute-pending action, then reused for every set
		// and cancel.
		if (sendPendingLogsIntent == null) {
			Intent intent = new Intent(context, RequestService.class);
			intent.setAction(ACTION_EXECUTE_PENDING_ACTIONS);
			sendPendingLogsIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return sendPendingLogsIntent;
	}

}
