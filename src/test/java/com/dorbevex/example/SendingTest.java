/*
 * Tests of how stored logs reach the backend held by ExampleHost. Logs are written to the SDK
 * database, RequestService.executePendingActions sends part of them, and an alarm with
 * ACTION_EXECUTE_PENDING_ACTIONS sends the rest. Each test launches the app and calls runAll so
 * that queued work finishes before the database or the backend is read. unsent counts a session's
 * logs that have not been sent, and the tests compare that count before and after a send.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pending sending, in batches, retried by alarm. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    @Test
    public void logsAreSentInBatchesOfAHundred() throws Exception {
        ExampleHost.launch();
        for (int i = 0; i < 150; i++) {
            DorbeVex.logEvent("Batch" + i);
        }
        ExampleHost.runAll();
        Session session = Hub.getDatabase().getSessions().get(0);
        // The count is read rather than taken to be 150, because the launch can store logs of its
        // own in the same session.
        int waiting = unsent(session);
        RequestService.executePendingActions(ExampleHost.app());
        ExampleHost.runAll();
        // One request carries exactly 100 logs. If 155 are waiting, 55 stay, and an alarm is left
        // to send them.
        assertEquals(waiting - 100, unsent(session));
        assertTrue(TestApp.alarmActions().contains(RequestService.ACTION_EXECUTE_PENDING_ACTIONS));

        // Firing the alarms due within 15000 sends what is left, the newest being Batch149.
        ExampleHost.runAlarmsWithin(15000);
        assertEquals(0, unsent(session));
        assertTrue(TestApp.backendLogNames(session.getSessionId()).contains("Batch149"));
    }

    @Test
    public void aRequestStopsAtTheByteCap() throws Exception {
        ExampleHost.launch();
        // Each event carries 40000 characters. The test expects the byte cap to pass one such log
        // but not two, so Big0 goes and two stay.
        String big = new String(new char[40000]).replace('\0', 'x');
        for (int i = 0; i < 3; i++) {
            DorbeVex.logEvent("Big" + i, big);
        }
        ExampleHost.runAll();
        Session session = Hub.getDatabase().getSessions().get(0);
        RequestService.executePendingActions(ExampleHost.app());
        ExampleHost.runAll();
        assertEquals(2, unsent(session));
        List<String> sent = TestApp.backendLogNames(session.getSessionId());
        assertTrue(sent.contains("Big0"));
        assertFalse(sent.contains("Big1"));
    }

    @Test
    public void withAFaidTheBackendDoesNotKnowSendingFailsAndAnAlarmRetries() throws Exception {
        // The app's manifest meta-data is given a FAID that the backend does not know, before
        // launch.
        shadowOf(ExampleHost.app().getPackageManager()).getInternalMutablePackageInfo("com.dorbevex.example")
                .applicationInfo.metaData.putString("FAID", "unknown-faid");
        ExampleHost.launch();
        // The session request failed, so no session id was assigned, and a retry alarm is
        // scheduled.
        assertNull(Hub.getDatabase().getSessions().get(0).getSessionId());
        assertTrue(TestApp.alarmActions().contains(RequestService.ACTION_EXECUTE_PENDING_ACTIONS));
    }

    private static int unsent(Session session) {
        // 1000 is above any count these tests create, so size() is the whole unsent count.
        return Hub.getDatabase().getNotSentLogsForSession(session.getLocalId(), 1000).size();
    }
}
