/*
 * Drives AttributeManager end to end: setters queue profile changes locally, validateAttributes
 * starts the upload, ExampleHost.runAll drains the queued work, and the test then reads the
 * profile held in the backend state. The second test makes the upload fail and checks that the
 * change stays stored and a retry alarm is set.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.AttributeManager;
import com.dorbevex.android.internal.service.RequestService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile attributes, uploaded when validated. */
@RunWith(RobolectricTestRunner.class)
public class AttributeTest {

    @Test
    public void validatedAttributesReachTheBackendAsAProfile() throws Exception {
        ExampleHost.launch();
        AttributeManager attributes = AttributeManager.init(ExampleHost.app());
        attributes.setUserId("profile-user");
        attributes.setFirstname("Ada");
        attributes.setEmail("ada@example.com");
        attributes.setCity("Paris");
        attributes.setGender(AttributeManager.Gender.FEMALE);
        attributes.setBirthDate(new Date(0));
        attributes.setInt("visits", 3);
        // A second setInt on the same key replaces the first, so the profile holds 4.
        attributes.setInt("visits", 4);
        attributes.setDouble("ratio", 0.5);
        attributes.setBoolean("vip", true);
        attributes.add("tags", new HashSet<>(Arrays.asList("a", "b")));
        // Removing b from the added set leaves a tags array of exactly ["a"].
        attributes.remove("tags", "b");
        attributes.setString("old", "value");
        // delete drops a key set earlier in the same batch, so old is absent, whereas empty on
        // cart keeps the key with an empty array.
        attributes.delete("old");
        Calendar midnightHour = Calendar.getInstance();
        // Hour 0 makes the check fail if the time is written in 12-hour form; milliseconds are
        // left unset, so only the prefix is compared.
        midnightHour.set(2026, Calendar.DECEMBER, 16, 0, 41, 2);
        attributes.setDateTime("seen", midnightHour.getTime());
        attributes.add("cart", "item");
        attributes.empty("cart");
        attributes.validateAttributes(ExampleHost.app());
        ExampleHost.runAll();

        JSONObject profile = ExampleHost.backendState().getJSONObject("profiles").getJSONObject("profile-user");
        assertEquals("Ada", profile.getString("first_name"));
        assertEquals("ada@example.com", profile.getString("email"));
        assertEquals("Paris", profile.getString("city"));
        assertEquals("female", profile.getString("gender"));
        assertEquals("1970-01-01", profile.getString("date_of_birth"));
        assertEquals(4, profile.get("visits"));
        assertEquals(0.5, profile.getDouble("ratio"), 0);
        assertEquals(true, profile.get("vip"));
        assertTrue(profile.getString("seen").startsWith("2026-12-16T00:41:02"));
        assertEquals("[\"a\"]", profile.getJSONArray("tags").toString());
        assertFalse(profile.has("old"));
        assertEquals(0, profile.getJSONArray("cart").length());
        // A successful upload leaves no pending attribute rows.
        assertTrue(Hub.getDatabase().getAttributes().isEmpty());
    }

    @Test
    public void attributesStayPendingWhenTheUploadFails() throws Exception {
        ExampleHost.launch();
        AttributeManager attributes = AttributeManager.init(ExampleHost.app());
        // An identifier the backend doesn't know makes the upload fail.
        Configuration.setDorbeVexId("unknown-faid");
        attributes.setCity("Lyon");
        attributes.validateAttributes(ExampleHost.app());
        ExampleHost.runAll();
        assertEquals(1, Hub.getDatabase().getAttributes().size());
        // The failed upload schedules a retry of pending actions by alarm.
        assertTrue(TestApp.alarmActions().contains(RequestService.ACTION_EXECUTE_PENDING_ACTIONS));
    }
}
