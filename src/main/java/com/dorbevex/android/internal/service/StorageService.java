/*
 * Stores analytics logs and sessions on a background worker thread and re-evaluates campaign
 * triggers after each log is saved. The static helpers pack their arguments into intent extras and
 * start the service. onHandleIntent unpacks those extras by action and calls the private instance
 * method of the same name. onCreate loads campaigns and registers their geofencing areas before
 * any intent is handled. Closing a session can itself write an end-session log through the same
 * private log path, so campaign evaluation can run as part of closing.
 */
package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so the
 * blocking location and database calls below run off the main thread.
 */
public class StorageService extends IntentService {
    private static final String TAG = StorageService.class.getName();

    public static final String ACTION_LOG = "com.dorbevex.internal.storage.LOG";
    public static final String ACTION_ADD_SESSION = "com.dorbevex.internal.storage.ADD_SESSION";
    public static final String ACTION_CLOSE_SESSIONS = "com.dorbevex.internal.storage.CLOSE_SESSIONS";
    public static final String ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS = "com.dorbevex.internal.storage.UPDATE_USER_ID_FOR_SESSION_LOGS";

    public static final String EXTRA_SESSION_LOCAL_ID = "com.dorbevex.internal.storage.SESSION_LOCAL_ID";
    public static final String EXTRA_USER_ID = "com.dorbevex.internal.storage.USER_ID";

    public static final String EXTRA_LOG_DATE = "com.dorbevex.internal.storage.DATE";
    public static final String EXTRA_LOG_TYPE = "com.dorbevex.internal.storage.LOG_TYPE";
    public static final String EXTRA_LOG_NAME = "com.dorbevex.internal.storage.NAME";
    public static final String EXTRA_LOG_DETAILS = "com.dorbevex.internal.storage.DETAILS";

    public static final String EXTRA_SESSION_START_DATE = "com.dorbevex.internal.storage.SESSION_START_DATE";

    /**
     * Checked against log.getRawDataLength() in isValid; a log measuring 60,001 is rejected and
     * never stored.
     */
    private static int MAX_LOG_NAME_PLUS_DETAIL_BYTES = 60 * 1000; // 60ko

    private Database database;
    private CampaignTriggerManager campaignTriggerManager;

    public StorageService() {
        super("StorageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before Hub is read so that any needed initialisation has already happened when the
        // database is fetched.
        DorbeVex.initIfNecessary(getApplicationContext());

        database = Hub.getDatabase();
        campaignTriggerManager = new CampaignTriggerManager(database);
        campaignTriggerManager.loadCampaigns();
        // Geofences are registered only from the campaigns loaded at creation; the later
        // loadCampaigns calls in log() do not register them again.
        Hub.getGeofencingLocationRegister().registerGeofences(campaignTriggerManager.getAllGeofencingAreas());
    }

    public static void log(Context context, long sessionLocalId, String userId, long date, int type, String name, Details details) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_LOG);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_LOG_TYPE, type);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_LOG_DATE, date);
        intent.putExtra(EXTRA_LOG_NAME, name);

        // Details are optional; when they are null the extra is simply absent from the intent.
        if (details != null) {
            intent.putExtra(EXTRA_LOG_DETAILS, details.forStorage());
        }
        context.startService(intent);
    }

    public static void addSession(Context context, long sessionLocalId, long startDate) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_ADD_SESSION);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_SESSION_START_DATE, startDate);
        context.startService(intent);
    }

    public static void closeSessions(Context context) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_CLOSE_SESSIONS);
        context.startService(intent);
    }

    public static void updateUserIdForSessionLogs(Context context, long sessionLocalId, String userId) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // May be null for a close-sessions intent, which carries no extras; that branch never
        // reads them. Intents with any other action are ignored.
        Bundle extras = intent.getExtras();

        if (ACTION_LOG.equals(action)) {
            // Bundle.getLong returns 0 when the key is missing, so a missing extra reads as 0, not
            // -1.
            long sessionLocalId = extras.getLong(EXTRA_SESSION_LOCAL_ID);
            String userId = extras.getString(EXTRA_USER_ID);
            long date = extras.getLong(EXTRA_LOG_DATE);
            int type = extras.getInt(EXTRA_LOG_TYPE);
            String name = extras.getString(EXTRA_LOG_NAME);
            Details details = Details.buildFromFAJSON(extras.getString(EXTRA_LOG_DETAILS));
            log(sessionLocalId, userId, date, type, name, details);
        } else if (ACTION_ADD_SESSION.equals(action)) {
            long sessionLocalId = extras.getLong(EXTRA_SESSION_LOCAL_ID);
            long startDate = extras.getLong(EXTRA_SESSION_START_DATE);
            addSession(sessionLocalId, startDate);
        } else if (ACTION_CLOSE_SESSIONS.equals(action)) {
            closeSessions();
        } else if (ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS.equals(action)) {
            long sessionLocalId = extras.getLong(EXTRA_SESSION_LOCAL_ID);
            String userId = extras.getString(EXTRA_USER_ID);
            updateUserIdForSessionLogs(sessionLocalId, userId);
        }
    }

    private void log(long sessionLocalId, String userId, long date, int type, String name, Details details) {
        // -1 marks the absence of a session; such logs are dropped before validation, storage or
        // campaign evaluation.
        if (sessionLocalId == -1L) {
            Ln.w(TAG, "No session, discarding log \"" + name + "\"");
            return;
        }

        Log log = new Log();
        log.setType(type);
        log.setName(name);
        log.setDetails(details);
        log.setDate(new Date(date));
        log.setUserId(userId);
        log.setSessionLocalId(sessionLocalId);

        // An invalid log is not stored, does not trigger campaign evaluation and does not notify
        // RequestService.
        if (isValid(log)) {
            database.insertLog(log);
            // The launch count and campaign reset happen before evaluation below, so a
            // start-session log is evaluated against the reset campaign state.
            if (Name.SYSTEM_START_SESSION.equalsIgnoreCase(log.getName())) {
                Configuration.incrementAppLaunchCount();
                database.resetCampaignsForNewSession();
            }

            // Logs of any type other than 3 always go through campaign evaluation; type-3 logs do
            // only when their name is one of the four listed.
            if (log.getType() != 3 ||
                    Name.AUTO_USER_ENTERED_AREA.equalsIgnoreCase(log.getName()) ||
                    Name.AUTO_USER_EXITED_AREA.equalsIgnoreCase(log.getName()) ||
                    Name.SYSTEM_START_SESSION.equalsIgnoreCase(log.getName()) ||
                    Name.AUTO_DID_RECEIVE_CAMPAIGN.equalsIgnoreCase(log.getName())) {
                // Fetched once and shared by the trigger, process and unless steps, so they all
                // see the same position. It may be null when no permission is granted or no fix
                // exists.
                Location location = getLocation();

                // loaded up-to-date campaigns
                campaignTriggerManager.loadCampaigns();

                // update campaigns for this log
                campaignTriggerManager.incrementEventCountForLog(log, location);

                // campaigns are updated, time to check and process triggered campaigns
                List<Campaign> triggeredCampaigns = campaignTriggerManager.processTriggeredCampaigns(location);

                // apply "unless" filter
                campaignTriggerManager.trigUnlessEventForLog(log, location);

                // campaigns are updated, time to check and process canceled campaigns
                List<Campaign> canceledCampaigns = campaignTriggerManager.processCanceledCampaigns();

                // separate campaigns that are both triggered AND canceled from the others
                List<Campaign> definitivelyTriggeredCampaigns = new ArrayList<>(triggeredCampaigns);
                // The copy must be made before removeAll. For example, with triggered {A,B} and
                // canceled {B,C}, the copy keeps {B} and the triggered list becomes {A}.
                // Membership uses Campaign.equals.
                definitivelyTriggeredCampaigns.retainAll(canceledCampaigns);
                triggeredCampaigns.removeAll(canceledCampaigns);

                // show triggered campaigns
                for (Campaign campaign : triggeredCampaigns) {
                    // Only campaigns that were triggered and not canceled are displayed.
                    CampaignService.displayCampaign(this, campaign.getIdentifier());
                }

                // mark triggered-and-canceled campaigns as "viewed"
                for (Campaign campaign : definitivelyTriggeredCampaigns) {
                    if (campaign.isEveryTime()) {
                        // Clears the flag on the object passed to markCampaignAsViewed, so the
                        // stored state for an every-time campaign is not triggered.
                        campaign.setTriggered(false);
                    }
                    database.markCampaignAsViewed(campaign);
                }
            }

            // Runs for every stored log, whether or not campaign evaluation ran.
            RequestService.pendingAdded(this, false);
        }
    }

    /**
     * Tries the fused location from Play services first, then the last GPS fix if fine permission
     * is held, then the network fix if coarse permission is held. A SecurityException on GPS falls
     * through to the network attempt; one on network returns null.
     */
    private Location getLocation() {
        if (shouldRequestGooglePlayServiceForLocation()) {
            Location location = findLocationFromGooglePlayServices();
            if (location != null) {
                return location;
            }
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            if (PermissionsUtils.hasFineLocationPermission(this)) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    return gpsLocation;
                }
            }
        } catch (SecurityException e) { }
        try {
            if (PermissionsUtils.hasCoarseLocationPermission(this)) {
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }

    private boolean shouldRequestGooglePlayServiceForLocation() {
        // Requires at least one granted location permission before Play services is asked at all.
        return PermissionsUtils.hasGrantedLocationPermission(this) && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.GINGERBREAD;
    }

    private Location findLocationFromGooglePlayServices() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        GoogleApiClient googleApiClient = builder.build();
        // Blocks the worker thread until the connection resolves. If it fails, null is returned
        // and getLocation falls back to the LocationManager providers.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();
        Location location = null;
        if (connectionResult.isSuccess()) {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            googleApiClient.disconnect();
        }
        return location;
    }

    private void addSession(long sessionLocalId, long sessionStartDate) {
        Session session = new Session();
        session.setLocalId(sessionLocalId);
        session.setStartDate(new Date(sessionStartDate));
        database.insertSession(session);
    }

    private void closeSessions() {
        Ln.d(TAG, "Closing all previous sessions");

        // Every stored session is visited; already-closed sessions are skipped and null entries
        // are only logged.
        List<Session> sessions = database.getSessions();

        for (Session session : sessions) {
            if (session != null) {
                if (!session.isClosed()) {
                    Ln.d(TAG, "closing session : " + session);
                    closeSession(session.getLocalId());
                } else {
                    Ln.d(TAG, "session already closed, do nothing :" + session);
                }
            } else {
                Ln.e(TAG, "Null session");
            }
        }
    }

    private void updateUserIdForSessionLogs(long sessionLocalId, String userId) {
        database.updateLogUserIdForSession(userId, sessionLocalId);
    }

    private static boolean isValid(Log log) {
        String name = log.getName();
        // TextUtils.isEmpty is true for both null and "", so either kind of name is rejected.
        if (TextUtils.isEmpty(name)) {
            // name is mandatory
            Ln.e(TAG, "This log has a null or empty name, this should not happen, this log will not be saved.\nName : " + name);
            return false;
        }
        if (log.getRawDataLength() > MAX_LOG_NAME_PLUS_DETAIL_BYTES) {
            Ln.e(TAG, "This log is too big, name + details exceed current SDK limit : " + MAX_LOG_NAME_PLUS_DETAIL_BYTES + " Bytes \nName : " + name + "\nDetails : " + log.getDetails());
            return false;
        }
        return true;
    }

    private void closeSession(long localId) {
        // The end date and any end-session log are written before the session is marked closed.
        // The private log() is called directly, not through an intent, so that log is stored
        // before markSessionClosed runs.
        updateEndDateAndUpdateLogs(localId);
        int rows = database.markSessionClosed(localId);

        // A failed close is only logged; closeSessions continues with the remaining sessions.
        if (rows <= 0) {
            Ln.e(TAG, "Failed to close session " + localId + " : " + rows);
        }
    }

    private void updateEndDateAndUpdateLogs(long localId) {
        Session session = database.getSession(localId);

        // A missing session is skipped without writing a log; markSessionClosed still runs
        // afterwards in closeSession.
        if (session == null) {
            Ln.d(TAG, "update duration/end_date: no session with local id '" + localId + "'");
            return;
        }

        List<Log> logs = database.getLogsForSession(localId);
        // The logs are attached so that hasEndSessionLog and updateEndDate can work from this
        // session's stored logs.
        session.setLogs(logs);

        // An end-session log is written only when none exists, so closing the same session twice
        // does not duplicate it. The log has type 0, a null user id and the computed end date, and
        // it goes through the same validation and campaign evaluation as any other log.
        if (!session.hasEndSessionLog()) {
            session.updateEndDate();
            // Automatically trig endSession log
            log(localId, null, session.getEndDate().getTime(), 0, Name.SYSTEM_END_SESSION, null);
        }
    }
}
