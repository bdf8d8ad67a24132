/*
 * Checks how the SDK's log calls are filtered, stored and sent: events and errors get a type and
 * details, blank names are skipped, the current identifier is stamped on logs and sessions, and
 * user attribute calls become logs. Logs are read locally through TestApp after
 * ExampleHost.runAll, and delivery to the backend is checked after
 * RequestService.executePendingActions.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events and errors, the user's identity, and user attributes through logs. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void eventsAndErrorsAreStoredUnderTheSessionAndSentWithItsId() throws Exception {
        ExampleHost.launch();
        DorbeVex.logEvent("Plain");
        DorbeVex.logEvent("WithText", "text");
        DorbeVex.logEvent("WithMap", Collections.singletonMap("count", 3));
        DorbeVex.logEvent("WithNullMap", (Map<String, ?>) null);
        DorbeVex.logError("Failure", "detail");
        ExampleHost.runAll();
        // logEvent writes type 2 and logError type 1.
        assertEquals(2, TestApp.lastLog("Plain").getType());
        assertEquals("text", TestApp.lastLog("WithText").getDetails().getData());
        // A map's entries come back as keys of the details' JSON form.
        assertEquals(3, ((JSONObject) TestApp.lastLog("WithMap").getDetails().forRequest()).getInt("count"));
        // A null map is stored as empty data rather than dropped.
        assertEquals("", TestApp.lastLog("WithNullMap").getDetails().getData());
        assertEquals(1, TestApp.lastLog("Failure").getType());

        RequestService.executePendingActions(ExampleHost.app());
        ExampleHost.runAll();
        // The backend groups received logs by the id of the first stored session.
        List<String> sent = TestApp.backendLogNames(Hub.getDatabase().getSessions().get(0).getSessionId());
        assertTrue(sent.containsAll(java.util.Arrays.asList("Plain", "WithText", "WithMap", "Failure")));
    }

    @Test
    public void blankNamesAreSkippedAndLongNamesCut() throws Exception {
        ExampleHost.launch();
        int before = TestApp.logs().size();
        // A blank name and a null name each log nothing.
        DorbeVex.logEvent(" ");
        DorbeVex.logError(null);
        // A 300-character name, built by replacing every zero char of a new array, is kept but cut
        // to 254, so only one log is added.
        DorbeVex.logEvent(new String(new char[300]).replace('\0', 'n'));
        ExampleHost.runAll();
        List<Log> logs = TestApp.logs();
        assertEquals(before + 1, logs.size());
        assertEquals(254, logs.get(logs.size() - 1).getName().length());
    }

    @Test
    public void aFirstIdentifierRewritesTheSessionAndAnotherStartsANewOne() throws Exception {
        ExampleHost.launch();
        DorbeVex.unsetCurrentIdentifier();
        DorbeVex.logEvent("Anonymous");
        ExampleHost.runAll();
        // After unsetCurrentIdentifier, logs carry no user id.
        assertNull(TestApp.lastLog("Anonymous").getUserId());

        // The first identifier is written back onto logs already stored in the current session.
        DorbeVex.setCurrentIdentifier("u1");
        ExampleHost.runAll();
        assertEquals("u1", TestApp.lastLog("Anonymous").getUserId());
        long firstSession = TestApp.lastLog("Anonymous").getSessionLocalId();

        Thread.sleep(2);
        // Switching to a different identifier starts a new session; the old one is either closed
        // or gone.
        DorbeVex.setCurrentIdentifier("u2");
        DorbeVex.logEvent("Second");
        ExampleHost.runAll();
        assertNotEquals(firstSession, TestApp.lastLog("Second").getSessionLocalId());
        assertEquals("u2", TestApp.lastLog("Second").getUserId());
        Session first = Hub.getDatabase().getSession(firstSession);
        assertTrue(first == null || first.isClosed());

        DorbeVex.unsetCurrentIdentifier();
        assertNull(DorbeVex.getCurrentIdentifier());
    }

    @Test
    public void anIdentifiedUsersAgeIsLoggedAndSent() throws Exception {
        ExampleHost.launch();
        DorbeVex.setUserAge(30);
        ExampleHost.runAll();
        Log age = TestApp.lastLog("FALogNameSetUserAttribute");
        // The age is logged as an age-range attribute whose text must match exactly.
        assertEquals("30 0", ((JSONObject) age.getDetails().forRequest()).getString("FAUserAttributeAgeRange"));

        RequestService.executePendingActions(ExampleHost.app());
        ExampleHost.runAll();
        Session session = Hub.getDatabase().getSessions().get(0);
        assertTrue(TestApp.backendLogNames(session.getSessionId()).contains("FALogNameSetUserAttribute"));
    }

    @Test
    public void attributeChangesNeedAnIdentifiedUserAndValidValues() throws Exception {
        ExampleHost.launch();
        // A negative bound, an empty key or value, and age or remove calls made with no identifier
        // set each log nothing, as the loop below checks by name.
        DorbeVex.setUserAgeRange(-1, 5);
        DorbeVex.setUserAttribute("", "value");
        DorbeVex.addUserAttribute("key", "");
        DorbeVex.unsetCurrentIdentifier();
        DorbeVex.setUserAge(30);
        DorbeVex.removeUserAttribute("key", "value");
        ExampleHost.runAll();
        for (String name : TestApp.logNames()) {
            assertFalse(name, name.endsWith("UserAttribute"));
        }

        DorbeVex.setCurrentIdentifier("u1");
        // With an identifier set, add and remove each log one attribute, with the value under its
        // key.
        DorbeVex.addUserAttribute("tags", "a");
        DorbeVex.removeUserAttribute("tags", "b");
        ExampleHost.runAll();
        assertEquals("a", ((JSONObject) TestApp.lastLog("FALogNameAddUserAttribute").getDetails().forRequest()).getString("tags"));
        assertEquals("b", ((JSONObject) TestApp.lastLog("FALogNameRemoveUserAttribute").getDetails().forRequest()).getString("tags"));
    }
}
