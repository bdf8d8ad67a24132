/*
 * Checks that the user's authorization flags gate logging and push: turning log collection off
 * drops events, dialog buttons set the matching flag, and location logging needs both the granted
 * location permission and the general log authorization.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;

import com.dorbevex.android.DorbeVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user's authorizations for logs, location logs and push. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    @Test
    public void collectingLogsStopsAndStartsAgainWithAnOptInLog() throws Exception {
        ExampleHost.launch();
        DorbeVex.setCollectLogsAuthorization(false);
        DorbeVex.logEvent("NotCollected");
        ExampleHost.runAll();
        assertFalse(DorbeVex.canCollectLogs());
        // The event logged while collection was off never appears, even after runAll, so it is
        // dropped rather than held back.
        assertNull(TestApp.lastLog("NotCollected"));

        DorbeVex.setCollectLogsAuthorization(true);
        DorbeVex.logEvent("Collected");
        ExampleHost.runAll();
        assertTrue(DorbeVex.getCollectLogsAuthorization());
        // Turning collection back on also writes an opt-in log of its own.
        assertNotNull(TestApp.lastLog("FALogNameUserOptedIn"));
        assertNotNull(TestApp.lastLog("Collected"));
    }

    @Test
    public void theDialogsButtonsSetTheirFlag() throws Exception {
        ActivityController<ExampleActivity> app = ExampleHost.launch();
        DorbeVex.pushAuthorization("Push", "Receive push messages?", "Yes", "No", app.get());
        // The negative button sets push authorization to false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ExampleHost.runAll();
        assertFalse(DorbeVex.getPushAuthorization());

        // Switched off first so that the positive click is seen to turn it on.
        DorbeVex.setCollectLogsAuthorization(false);
        DorbeVex.sendLogAuthorization("Logs", "Send usage logs?", "Yes", "No", app.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ExampleHost.runAll();
        assertTrue(DorbeVex.getCollectLogsAuthorization());
    }

    @Test
    public void locationLogsFollowTheGrantedLocationPermission() throws Exception {
        ExampleHost.launch();
        DorbeVex.sendLocationAuthorization(ExampleHost.app());
        // Without the coarse location permission the call leaves location logging off.
        assertFalse(DorbeVex.getCollectLocationLogsAuthorization());
        assertFalse(DorbeVex.canCollectLocationLogs());

        shadowOf(ExampleHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DorbeVex.sendLocationAuthorization(ExampleHost.app());
        assertTrue(DorbeVex.canCollectLocationLogs());
        DorbeVex.setCollectLogsAuthorization(false);
        // canCollectLocationLogs also needs the general log authorization, so turning that off
        // makes it false again.
        assertFalse(DorbeVex.canCollectLocationLogs());
    }
}
