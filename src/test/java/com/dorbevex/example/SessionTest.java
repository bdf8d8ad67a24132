/*
 * Tests of session lifetime, driven through ExampleActivity's controller. launchPastWelcome opens
 * a session, ExampleHost.background sends the activity to the background, and the SDK's alarms
 * first close the session and later send its logs. Assertions read the SDK database through Hub
 * and the backend through TestApp, so they check what is stored and what has arrived. The last
 * test delivers connectivity broadcasts, which log a status in the foreground and start or cancel
 * the pending-sending alarm.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sessions, connectivity changes, and the storage of sessions. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void aSessionOpensInTheForegroundAndItsAlarmClosesItInTheBackground() throws Exception {
        ActivityController<ExampleActivity> app = TestApp.launchPastWelcome();
        // The order is checked too. The start and foreground logs come before the screen's log,
        // and the dismissed-campaign log comes from closing the welcome dialog in
        // launchPastWelcome.
        List<String> opened = Arrays.asList("FALogNameStartSession", "FALogNameEnterForeground", "ExampleScreenShown", "FALogNameDismissedClassicCampaign");
        assertEquals(opened, TestApp.logNames());
        Session session = Hub.getDatabase().getSessions().get(0);
        // A non-null id shows that the backend accepted the session at launch.
        assertNotNull(session.getSessionId());

        // A limit of 1 makes the closing alarm due soon enough for runAlarmsWithin(1500) to fire
        // it.
        DorbeVex.setMaximumBackgroundTimeWithinSession(1);
        ExampleHost.background(app);
        ExampleHost.runAlarmsWithin(1500);
        List<String> closed = new ArrayList<>(opened);
        // The background and end logs are appended after the opening logs in storage order.
        closed.addAll(Arrays.asList("FALogNameEnterBackground", "FALogNameEndSession"));
        assertEquals(closed, TestApp.logNames());
        assertTrue(Hub.getDatabase().getSession(session.getLocalId()).isClosed());

        // the pending sending: the closed session's logs reach the backend, then it is deleted
        ExampleHost.runAlarmsWithin(15000);
        // No sessions are left after sending, and the backend holds every log of the session in
        // the same order.
        assertTrue(Hub.getDatabase().getSessions().isEmpty());
        assertEquals(closed, TestApp.backendLogNames(session.getSessionId()));
    }

    @Test
    public void comingBackBeforeTheAlarmKeepsTheSession() throws Exception {
        ActivityController<ExampleActivity> app = TestApp.launchPastWelcome();
        long localId = Hub.getDatabase().getSessions().get(0).getLocalId();
        ExampleHost.background(app);
        // Resuming before the background alarm fires keeps the session open. Even after all alarms
        // within 200000 run, it is open and still the only session.
        app.start().resume();
        ExampleHost.runAll();
        ExampleHost.runAlarmsWithin(200000);
        assertFalse(Hub.getDatabase().getSession(localId).isClosed());
        assertEquals(1, Hub.getDatabase().getSessions().size());
    }

    @Test
    public void aConnectivityChangeIsLoggedInTheForegroundAndRunsOrCancelsPendingSending() throws Exception {
        ActivityController<ExampleActivity> app = TestApp.launchPastWelcome();
        String sessionId = Hub.getDatabase().getSessions().get(0).getSessionId();
        // ExampleScreenShown has not reached the backend after launch, so the broadcast below is
        // what sends it.
        assertFalse(TestApp.backendLogNames(sessionId).contains("ExampleScreenShown"));
        ExampleHost.deliverBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // In the foreground the broadcast stores a FALogNameConnectionStatus log. Robolectric's
        // default active network is a mobile one, which the SDK reports as WWAN.
        assertEquals("WWAN", TestApp.lastLog("FALogNameConnectionStatus").getDetails().getData());
        assertTrue(TestApp.backendLogNames(sessionId).contains("ExampleScreenShown"));

        ExampleHost.background(app);
        DorbeVex.logEvent("Offline");
        ExampleHost.runAll();
        // While the app is in the background, a new event leaves a pending-sending alarm
        // scheduled.
        assertTrue(TestApp.alarmActions().contains(RequestService.ACTION_EXECUTE_PENDING_ACTIONS));
        ConnectivityManager connectivity = (ConnectivityManager) ExampleHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network cleared, the next broadcast sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = TestApp.logNames().size();
        ExampleHost.deliverBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Without a network and in the background, the broadcast logs nothing and removes the
        // pending-sending alarm.
        assertEquals(before, TestApp.logNames().size());
        assertFalse(TestApp.alarmActions().contains(RequestService.ACTION_EXECUTE_PENDING_ACTIONS));
    }
}
