/*
 * Wires the SDK's components into one enum singleton and hands them out through static getters.
 * init accepts only an Application context and runs its steps once, in a fixed order: database,
 * Configuration and id, then a loaded LogManager, then the foreground monitor that forwards state
 * changes to that LogManager. After that it installs the crash handler chained to the previous
 * default handler, closes sessions, runs pending requests, and creates geofencing and campaign
 * handling. The getters return the stored fields, which stay null until init completes. The
 * message handler is the exception: it falls back to a default created on first request.
 */
package com.dorbevex.android.internal;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;

import com.dorbevex.android.DorbeVexException;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

public enum Hub {

    INSTANCE;

    private static final String TAG = Hub.class.getName();
    /**
     * Set true only at the end of init, so a failure partway through lets a later call run the
     * whole sequence again.
     */
    private boolean init = false;

    private Database database;
    private LogManager logManager;
    private ForegroundStateMonitor foregroundStateMonitor;
    private MessageHandler messageHandler;
    private GeofencingLocationRegister geofencingLocationRegister;
    private CancellableHandler campaignHandler;
    /**
     * Created with the class and replaced by a new empty map during init.
     */
    private Map<String, PendingIntent> campaignPendingIntents = new HashMap<String, PendingIntent>();
    private CrashHandler crashHandler;


    public static void init(Context context, String dorbeVexID) {
        // A null context also fails the instanceof test, so both cases throw
        // IllegalArgumentException.
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context passed to Hub.init() is not an Application one :" + context);
        }
        if (INSTANCE.init) {
            Ln.d(TAG, "Hub.init was true, do nothing");
            return;
        }

        INSTANCE.database = new Database(context);

        // has to be done first
        Configuration.init(context);

        // The id is kept only in Configuration's memory, so it is set on every init.
        Configuration.setDorbeVexId(dorbeVexID);

        // before ForegroundStateMonitor initialization the LogManager should be initialized
        INSTANCE.logManager = new LogManager(context);
        INSTANCE.logManager.load();

        // has to be done before session update
        // ForegroundStateMonitor statistics are used to update session log
        INSTANCE.foregroundStateMonitor = ForegroundStateMonitor.choose(context, new ForegroundStateMonitor.ForegroundStateListener() {
            public void foregroundStateChanged(boolean foregroundState) {
                Hub.INSTANCE.logManager.setSessionForeground(foregroundState);
            }
        }, true);

        // The previous handler must be read before the replacement is installed; reading it
        // afterwards would return the CrashHandler itself.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        INSTANCE.crashHandler = new CrashHandler(defaultExceptionHandler, context);

        //  handler must be set as soon as possible else we may miss
        // an uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(INSTANCE.crashHandler);

        // Runs after the foreground monitor exists and after the crash handler is installed.
        INSTANCE.logManager.closeSessions();

        RequestService.executePendingActions(context);

        // Initialize location filtering
        INSTANCE.geofencingLocationRegister = new GeofencingLocationRegister(context);
        INSTANCE.campaignHandler = new CancellableHandler();
        // Any entries put into the map before init are discarded here.
        INSTANCE.campaignPendingIntents = new HashMap<String, PendingIntent>();
        INSTANCE.init = true;
    }

    public static Database getDatabase() {
        if(INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.database;
    }

    public static ForegroundStateMonitor getForegroundStateMonitor() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.foregroundStateMonitor;
    }

    public static LogManager getLogManager() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.logManager;
    }

    public static GeofencingLocationRegister getGeofencingLocationRegister() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.geofencingLocationRegister;
    }


    /**
     * A handler set through setMessageHandler wins; setting null makes the next call create a
     * fresh DefaultMessageHandler.
     */
    public static MessageHandler getMessageHandler() {
        if (INSTANCE == null)
            throw DorbeVexException.newNotInitializedInstance();

        // handler always exists
        if (INSTANCE.messageHandler == null) {
            INSTANCE.messageHandler = new DefaultMessageHandler();
        }

        return INSTANCE.messageHandler;
    }

    /**
     * Set a custom message handler on this hub.
     *
     * @param handler Your own implementation of MessageHandler
     */
    public void setMessageHandler(MessageHandler handler) {
        // An instance method, so it is called on Hub.INSTANCE rather than statically.
        this.messageHandler = handler;
    }

    public static CancellableHandler getCampaignHandler() {
        // Null before init completes.
        return INSTANCE.campaignHandler;
    }

    public static Map<String, PendingIntent> getCampaignPendingIntents() {
        // Returns the live shared map, so changes made by one caller are seen by all others.
        return INSTANCE.campaignPendingIntents;
    }
}
