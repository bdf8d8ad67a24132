/*
 * Runs a single scripted pass: it launches the app in a fresh process, prints the sessions, logs
 * and campaigns the SDK stored, taps a campaign dialog if one is showing, then backgrounds the
 * app, lets the session end through its alarms and prints the backend's JSON. Each step is
 * followed by work the host runs to completion, so the output reflects a settled state.
 */
package com.dorbevex.example;

import static org.robolectric.Shadows.shadowOf;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command of the README: runs the example app under Robolectric against the backend
 * stand-in, as a user would, and prints what the app did and what the backend holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The launch resets the SDK and lets all startup work, requests included, finish before
        // anything is read from the database.
        ActivityController<ExampleActivity> app = ExampleHost.launch();
        System.out.println("== The app started; the SDK stored:");
        for (Session session : Hub.getDatabase().getSessions()) {
            System.out.println("session " + session.getLocalId() + " (backend id " + session.getSessionId() + ", closed " + session.isClosed() + ")");
            for (Log log : Hub.getDatabase().getLogsForSession(session.getLocalId())) {
                System.out.println("  log " + log);
            }
        }
        System.out.println("campaigns not viewed yet:");
        for (Campaign campaign : Hub.getDatabase().getCurrentCampaigns()) {
            System.out.println("  campaign " + campaign.getIdentifier() + " (" + campaign.getType() + ", trigger " + campaign.hasTrigger() + ")");
        }
        // The latest dialog may be one already dismissed, so isShowing is checked before tapping
        // it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== A campaign dialog is shown: " + shadowOf(dialog).getTitle() + "; the user taps its neutral button");
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The tap can post work or start services, which runAll carries out before the app is
            // backgrounded.
            ExampleHost.runAll();
        }

        System.out.println("== The app goes to the background; the session ends after 1 s");
        // Set before backgrounding, so the alarm scheduled on leaving the foreground uses this 1 s
        // limit.
        DorbeVex.setMaximumBackgroundTimeWithinSession(1);
        ExampleHost.background(app);
        // The 15000 ms window must cover both alarms; an alarm due later stays unsent.
        ExampleHost.runAlarmsWithin(15000);  // the session alarm, then the sending of its logs
        System.out.println("sessions left in the SDK's store: " + Hub.getDatabase().getSessions());
        System.out.println("== The backend stand-in holds:");
        System.out.println(ExampleHost.backendState().toString(2));
    }
}
