/*
 * Records log entries against the current session and manages session start, the end-of-session
 * alarm, the user id and location collection. load must run first, because it creates the
 * LocationRegister and the SessionState that every other method reads. A session id of -1 means no
 * session is open: log drops entries in that state. forceNewSession closes old sessions and stores
 * a new one. Going to background arms an RTC_WAKEUP broadcast alarm, and returning to foreground
 * cancels it. Location updates are requested only while the app is in foreground and location logs
 * are allowed, and this is rechecked whenever either of those changes.
 */
package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.SessionState;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.LocationRegister;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

public class LogManager implements LocationRegister.LocationCallback, Configuration.ConfigurationChangeListener {

    private static final String TAG = LogManager.class.getName();

    private Context appContext;

    private SessionState sessionState;

    private LocationRegister locationRegister;

    private PendingIntent closeSessionPendingIntent;

    /**
     * Cached copy of Configuration.canCollectLocationLogs, refreshed by load and
     * onCanCollectLocationLogsChanged.
     */
    private boolean canCollectLocationLogs;

    public LogManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Must be called before any other method, since the fields it sets are used elsewhere without
     * null checks.
     */
    public void load() {
        this.locationRegister = new LocationRegister(this.appContext, this);

        // Session
        this.sessionState = new SessionState();
        this.sessionState.setUserId(Configuration.getUserId());

        // Enable location to be recorded if authorized by user
        this.canCollectLocationLogs = Configuration.canCollectLocationLogs();
        this.configureLocationReceiver();

        // Listen for sdk configuration change
        Configuration.INSTANCE.addListener(this);
    }

    @Override
    public void onCanCollectLocationLogsChanged(boolean canCollect) {
        this.canCollectLocationLogs = canCollect;
        this.configureLocationReceiver();
    }

    /**
     * register connects only when the client is not connected, and unregister disconnects only
     * when it is connected, so repeated calls with the same state change nothing.
     */
    private void configureLocationReceiver() {
        if (this.sessionState.isForeground() && this.canCollectLocationLogs) {
            this.locationRegister.register();
        } else {
            this.locationRegister.unregister();
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Checks run in order: global log permission, a non-empty name, then an open session. The
     * first failing check drops the entry with only a log line. Otherwise StorageService stores
     * the entry with the session's local id and the current user id.
     */
    public void log(long date, int type, String name, Details details) {
        Ln.d(TAG, "Logging : context:" + appContext + " date:" + date + " type:" + type + " name:" + name + " details:" + details);

        if (!Configuration.canCollectLogs()) {
            Ln.d(TAG, "Not authorized to collect logs, skipping");
            return;
        }

        if (TextUtils.isEmpty(name)) {
            Ln.w(TAG, "Log without name, skipping");
            return;
        }

        long localSessionId = this.sessionState.getSessionLocalId();
        String userId = this.sessionState.getUserId();

        if (localSessionId == -1) {
            Ln.w(TAG,"No session, discarding log \""
                    + "userId" + userId
                    + " date:" + date 
                    + " type:" + type 
                    + " name:" + name 
                    + " details:" + details + "\"");
            return;
        }

        StorageService.log(appContext, localSessionId, userId, date, type, name, details);
    }

    /**
     * These overloads fill in null details and the current wall-clock time in milliseconds.
     */
    public void log(long date, int type, String name) {
        this.log(date, type, name, null);
    }

    public void log(int type, String name, Details details) {
        this.log(now(), type, name, details);
    }

    public void log(int type, String name) {
        this.log(LogManager.now(), type, name);
    }

    @Override
    public void locationUpdate(Location location) {
        // Rechecks Configuration directly rather than the cached flag. location is not null here
        // because GoogleLocationListener filters nulls. The details become a string such as
        // "48.85,2.35", logged with type 3 through Hub's LogManager.
        if (Configuration.canCollectLocationLogs()) {
            Details details = new Details(location.getLatitude() + "," + location.getLongitude());
            Hub.getLogManager().log(3, Name.AUTO_LOCATION, details);
        }
    }

    /**
     * Closes any open session first, then stores the new one and requests pending data and
     * campaigns. The new id is set in sessionState before SYSTEM_START_SESSION is logged, so that
     * entry is not discarded for lack of a session. The Session object is only used in the debug
     * line.
     */
    public void forceNewSession() {
        this.closeSessions();
        Ln.d(TAG, "Starting a new session");
        Session session = new Session();
        
        long localId = Session.createLocalId();
        long date = System.currentTimeMillis();
        
        session.setLocalId(localId);
        session.setStartDate(new Date(date));
        
        StorageService.addSession(appContext, localId, date);
        RequestService.pendingAdded(appContext, true);
        RequestService.loadCampaigns(appContext, true);

        this.sessionState.setSessionLocalId(localId);
        this.log(date, 0, Name.SYSTEM_START_SESSION);
        Ln.d(TAG, "New current session : " + session);
    }

    /**
     * After this, log discards every entry until forceNewSession sets a new id.
     */
    public void closeSessions() {
        Ln.d(TAG, "closing session");

        // Disable current session
        this.sessionState.setSessionLocalId(-1);
        
        // Cancel eventual alarm
        this.cancelEndSessionAlarm();
        
        // End session services
        StorageService.closeSessions(appContext);
    }

    public void setSessionForeground(boolean foreground) {
        // Guard if there is no change
        if (sessionState.isForeground() == foreground) {
            return;
        }

        // Update foreground
        this.sessionState.setForeground(foreground);

        // If no session is open, one is started before AUTO_ENTER_FOREGROUND is logged, so that
        // entry lands in the new session.
        if (foreground) {
            // On resume : remove any alarm
            this.cancelEndSessionAlarm();

            if (sessionState.getSessionLocalId() == -1) {
                this.forceNewSession();
            }

            this.log(3, Name.AUTO_ENTER_FOREGROUND);
        } else {
            // On pause : set an alarm
            this.log(3, Name.AUTO_ENTER_BACKGROUND);
            // AUTO_ENTER_BACKGROUND was logged while the session was still open. The alarm is then
            // set for the configured number of seconds, for example 30 gives now + 30000 ms.
            int delay = Configuration.getMaximumBackgroundTimeWithinSession();
            this.setEndSessionAlarm(delay);
        }

        // Runs after the flag update, so location registration follows the new foreground state.
        configureLocationReceiver();
    }

    /**
     * Acts only in background with no open session: it opens a session and arms the same end alarm
     * that entering background uses.
     */
    public void startSessionIfNecessary() {
        if (this.sessionState.isForeground()) {
            return;
        }
        
        if (this.sessionState.getSessionLocalId() == -1) {
            this.forceNewSession();
            
            int delay = Configuration.getMaximumBackgroundTimeWithinSession();
            this.setEndSessionAlarm(delay);
        }
    }

    /**
     * Empty strings become null. Going from no user to a user relabels the open session's stored
     * logs with the new id. Going from one user to a different id, or to null, forces a new
     * session if one is open, and its start entry carries the new id because sessionState is
     * updated first. The same id, or null to null, does nothing.
     */
    public void setUserId(String newUserId) {
        String previousUserId = this.sessionState.getUserId();
        // We cannot use an empty string as userID
        if (TextUtils.isEmpty(newUserId)) {
            newUserId = null;
        }
        this.sessionState.setUserId(newUserId);

        long localSessionId = this.sessionState.getSessionLocalId();

        if (previousUserId == null) {
            // New user connection
            if (newUserId != null) {
                Ln.d(TAG, "User is now logged with an identifier : " + newUserId);
                
                // As user was not logged, logs recorded as session may not have the correct user identifier
                if (localSessionId != -1) {
                    StorageService.updateUserIdForSessionLogs(this.appContext, localSessionId, newUserId);
                }
            }
        } else if (!previousUserId.equals(newUserId)) {
            Ln.d(TAG, "User is now logged with another identifier : " + newUserId);
            if (localSessionId != -1) {
                Ln.d(TAG, "As a session where already started with another user id, start a new one");
                this.forceNewSession();
            }
        }
    }

    public String getUserId() {
        return this.sessionState.getUserId();
    }

    private void setEndSessionAlarm(int seconds) {
        Ln.d(TAG, "Set an end session alarm with a delay of " + seconds + "s");

        AlarmManager alarmManager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = this.getCloseSessionPendingIntent();
        // Converts seconds to milliseconds: a delay of 1800 triggers 1,800,000 ms after now, on
        // the wall clock, waking the device.
        long triggerAt = System.currentTimeMillis() + seconds * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
    }

    private void cancelEndSessionAlarm() {
        Ln.d(TAG, "Cancel any end session alarm");

        AlarmManager alarmManager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = this.getCloseSessionPendingIntent();
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Created once and cached, so setEndSessionAlarm and cancelEndSessionAlarm pass the same
     * PendingIntent. FLAG_CANCEL_CURRENT applies only at that first creation.
     */
    private PendingIntent getCloseSessionPendingIntent() {
        if (this.closeSessionPendingIntent == null) {
            Intent intent = FaSdkReceiver.getBroadCastIntent(this.appContext, FaSdkReceiver.ACTION_SESSION);
            this.closeSessionPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return this.closeSessionPendingIntent;
    }

}
