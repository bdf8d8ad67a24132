/*
 * Helpers shared by the tests: they take the example app past its welcome campaign and read back
 * what the SDK and the backend hold. logs, logNames and lastLog walk every stored session in
 * database order. backendLogNames reads the JSON that ExampleHost keeps for the backend, and
 * alarmActions lists the actions of the alarms scheduled with Robolectric. Every reader builds a
 * new list, so callers may keep it or change it.
 */
package com.dorbevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does in the example app, and what the SDK and the backend stand-in hold. */
final class TestApp {

    private TestApp() {
    }

    /** Launches the app and closes the welcome campaign it shows, so the app can go to the background. */
    static ActivityController<ExampleActivity> launchPastWelcome() throws Exception {
        ActivityController<ExampleActivity> app = ExampleHost.launch();
        // The neutral button dismisses the campaign dialog. Robolectric returns null when no
        // dialog has been shown, which would throw here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ExampleHost.runAll();
        return app;
    }

    /** Every log the SDK still stores, oldest session first. */
    static List<Log> logs() {
        List<Log> logs = new ArrayList<>();
        for (Session session : Hub.getDatabase().getSessions()) {
            logs.addAll(Hub.getDatabase().getLogsForSession(session.getLocalId()));
        }
        return logs;
    }

    static List<String> logNames() {
        List<String> names = new ArrayList<>();
        for (Log log : logs()) {
            names.add(log.getName());
        }
        return names;
    }

    static Log lastLog(String name) {
        Log found = null;
        for (Log log : logs()) {
            // The loop keeps overwriting, so the last match in storage order wins, and null means
            // no log has that name.
            if (name.equals(log.getName())) {
                found = log;
            }
        }
        return found;
    }

    /** The logs the backend stand-in holds for a session id it handed out. */
    static List<String> backendLogNames(String sessionId) throws Exception {
        List<String> names = new ArrayList<>();
        // optJSONObject gives null for a session id the backend never received, which is read as
        // an empty list of logs.
        JSONObject session = ExampleHost.backendState().getJSONObject("sessions").optJSONObject(sessionId);
        JSONArray logs = session != null ? session.getJSONArray("logs") : new JSONArray();
        for (int i = 0; i < logs.length(); i++) {
            names.add(logs.getJSONObject(i).getString("logName"));
        }
        return names;
    }

    /** The actions of the intents that the scheduled alarms will send. */
    static List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(ExampleHost.alarmManager()).getScheduledAlarms()) {
            // getSavedIntent gives the intent that the alarm's PendingIntent was built from.
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }
}
