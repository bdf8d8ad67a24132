/*
 * Tests of campaign triggers at two levels. Two tests run the launched app, and the rest build a
 * Campaign from JSON shaped as the backend serves it, store it, and give it alone to a new
 * CampaignTriggerManager. Each step counts one log with incrementEventCountForLog, then asks
 * processTriggeredCampaigns which campaigns fire, passing the same location to both.
 * processCanceledCampaigns and trigUnlessEventForLog cover cancelling. Helpers build the JSON and
 * a minimal log, so each test spells out only its triggers_conf.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Campaign triggers, and the geofence transitions that can reach them. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {

    @Test
    public void anEventThresholdTriggersOnTheLogThatReachesIt() throws Exception {
        TestApp.launchPastWelcome();
        DorbeVex.logEvent("Purchase");
        ExampleHost.runAll();
        // The app's rate campaign needs two Purchase events. The first leaves no trigger log, and
        // the second stores one naming rate.
        assertNull(TestApp.lastLog("FALogNameTriggersReached"));
        DorbeVex.logEvent("Purchase");
        ExampleHost.runAll();
        assertEquals("rate", TestApp.lastLog("FALogNameTriggersReached").getDetails().getData());
    }

    @Test
    public void andNeedsEveryTriggerAndOrOne() throws Exception {
        ExampleHost.launch();
        // Both campaigns get the same two triggers, one needing an A and one needing a B.
        String triggers = "\"triggers\":[" + eventTrigger("A", ">=", 1) + "," + eventTrigger("B", ">=", 1) + "]";
        CampaignTriggerManager and = manager(campaign("and", "{\"every_time\":false,\"boolean_logic\":\"AND\"," + triggers + "}"));
        CampaignTriggerManager or = manager(campaign("or", "{\"every_time\":false,\"boolean_logic\":\"OR\"," + triggers + "}"));
        // Under AND, A alone satisfies only one trigger, so nothing fires, while OR fires on A.
        assertTrue(logAndTrigger(and, "A", null).isEmpty());
        assertEquals(1, logAndTrigger(or, "A", null).size());
        // The A counted earlier persists in the AND campaign, so B completes it.
        assertEquals(1, logAndTrigger(and, "B", null).size());
    }

    @Test
    public void operatorsCompareTheCountWithTheThreshold() throws Exception {
        ExampleHost.launch();
        CampaignTriggerManager exactlyOnce = manager(campaign("once", "{\"every_time\":true,\"triggers\":[" + eventTrigger("A", "==", 1) + "]}"));
        // The == operator fires when the count is 1. On the second A the count becomes 2, so
        // nothing fires even with every_time true.
        assertEquals(1, logAndTrigger(exactlyOnce, "A", null).size());
        assertTrue(logAndTrigger(exactlyOnce, "A", null).isEmpty());
    }

    @Test
    public void anAppLaunchCountTrigger() throws Exception {
        ExampleHost.launch();
        CampaignTriggerManager manager = manager(campaign("launch", "{\"every_time\":false,\"triggers\":[{\"app_launch_count\":3}]}"));
        // The launch count is set directly rather than counted from launches. 2 is below the
        // threshold of 3, and 3 meets it.
        manager.setAppLaunchCount(2);
        assertTrue(manager.processTriggeredCampaigns(null).isEmpty());
        manager.setAppLaunchCount(3);
        assertEquals(1, manager.processTriggeredCampaigns(null).size());
    }

    @Test
    public void anUnlessEventCancelsATriggeredCampaign() throws Exception {
        ExampleHost.launch();
        // Stop is declared with type 2, the type that the log helper gives every log.
        Campaign campaign = campaign("unless", "{\"every_time\":false,\"triggers\":[" + eventTrigger("A", ">=", 1) + "],"
                + "\"unless_events\":{\"events\":[{\"type\":2,\"name\":\"Stop\"}]}}");
        CampaignTriggerManager manager = manager(campaign);
        logAndTrigger(manager, "Stop", null);
        // A Stop that arrives before the campaign has triggered cancels nothing.
        assertTrue(manager.processCanceledCampaigns().isEmpty());
        logAndTrigger(manager, "A", null);
        // After A has triggered the campaign, a Stop log cancels it in the returned list and in
        // the stored row.
        manager.trigUnlessEventForLog(log("Stop"), null);
        assertEquals(1, manager.processCanceledCampaigns().size());
        assertTrue(Hub.getDatabase().getCampaign("unless").isCanceled());
    }

    @Test
    public void anEveryTimeCampaignIsEvaluatedAgainAndAOneShotOneIsNot() throws Exception {
        ExampleHost.launch();
        CampaignTriggerManager everyTime = manager(campaign("every", "{\"every_time\":true,\"triggers\":[" + eventTrigger("A", ">=", 1) + "]}"));
        CampaignTriggerManager oneShot = manager(campaign("one", "{\"every_time\":false,\"triggers\":[" + eventTrigger("A", ">=", 1) + "]}"));
        // An every_time campaign fires on each A while its trigger holds.
        assertEquals(1, logAndTrigger(everyTime, "A", null).size());
        assertEquals(1, logAndTrigger(everyTime, "A", null).size());
        assertEquals(1, logAndTrigger(oneShot, "A", null).size());
        // A one-shot campaign fires once and then stays silent, although its count still meets the
        // threshold.
        assertTrue(logAndTrigger(oneShot, "A", null).isEmpty());
    }

    @Test
    public void anIsInAreaEventHoldsOnlyInsideItsArea() throws Exception {
        ExampleHost.launch();
        // An AND of a Buy event and an IsInArea event whose detail_string names the area zone, a
        // circle of radius 100 around the given point.
        Campaign campaign = campaign("area", "{\"every_time\":false,\"triggers\":[{\"boolean_logic\":\"AND\",\"event_confs\":["
                + "{\"threshold\":1,\"event\":{\"type\":2,\"name\":\"Buy\"}},"
                + "{\"threshold\":1,\"event\":{\"type\":3,\"name\":\"IsInArea\",\"detail_string\":\"zone\"}}]}],"
                + "\"geofencing_areas\":[{\"area_id\":\"zone\",\"latitude\":48.85,\"longitude\":2.35,\"radius\":100}]}");
        CampaignTriggerManager manager = manager(campaign);
        // 0.01 degree of latitude is about 1.1 km north, outside the area. The first event conf's
        // count stays 0, so nothing is counted outside the area.
        assertTrue(logAndTrigger(manager, "Buy", location(48.86, 2.35)).isEmpty());
        assertEquals(0, campaign.getAllTriggerEventConfs().get(0).getCount());
        // 0.0001 degree on both axes is about 13 m from the centre, inside the area, so one Buy
        // fires.
        assertEquals(1, logAndTrigger(manager, "Buy", location(48.8501, 2.3501)).size());
    }

    @Test
    public void enteringAGeofenceIsLoggedAndTriggersItsCampaign() throws Exception {
        TestApp.launchPastWelcome();
        Campaign reminder = Hub.getDatabase().getCampaign("reminder");
        Parcel parcel = Parcel.obtain();
        ((Parcelable) reminder.getAllGeofences().get(0)).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        Intent intent = FaSdkReceiver.getBroadCastIntent(ExampleHost.app(), FaSdkReceiver.ACTION_GEOFENCING);
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        ExampleHost.deliverBroadcast(intent);
        assertEquals("store-1", TestApp.lastLog("FALogNameUserEnteredArea").getDetails().getData());
        assertEquals("reminder", TestApp.lastLog("FALogNameTriggersReached").getDetails().getData());
        // Entering logs the area id store-1, triggers reminder and schedules a local notification
        // alarm.
        assertTrue(TestApp.alarmActions().contains(FaSdkReceiver.ACTION_LOCAL_NOTIFICATION));
    }

    private static String eventTrigger(String name, String operator, int threshold) {
        // eventTrigger("A", ">=", 1) gives one event conf whose identifier and event name are both
        // A, with type 2, threshold 1 and operator >=.
        return "{\"event_confs\":[{\"identifier\":\"" + name + "\",\"threshold\":" + threshold + ",\"operator\":\"" + operator
                + "\",\"event\":{\"type\":2,\"name\":\"" + name + "\"}}]}";
    }

    /** A campaign parsed as the backend serves it, and stored as RequestService stores it. */
    private static Campaign campaign(String identifier, String triggersConf) throws Exception {
        Campaign campaign = Campaign.parse(new JSONObject("{\"identifier\":\"" + identifier + "\",\"name\":\"n\",\"type\":\"classic\","
                + "\"start_date\":0,\"end_date\":4102444800,\"contents\":{\"message_title\":\"t\",\"message_contents\":\"c\","
                + "\"dismiss_btn\":\"d\",\"buttons\":[]},\"triggers_conf\":" + triggersConf + "}"));
        // The campaign is stored in the database, so getCampaign reads back its canceled flag.
        Hub.getDatabase().insertCampaign(campaign);
        return campaign;
    }

    private static CampaignTriggerManager manager(Campaign campaign) {
        CampaignTriggerManager manager = new CampaignTriggerManager(Hub.getDatabase());
        // Each manager holds only this campaign, so the lists it returns have size 0 or 1.
        manager.setCampaigns(Collections.singletonList(campaign));
        return manager;
    }

    private static java.util.List<Campaign> logAndTrigger(CampaignTriggerManager manager, String name, Location location) {
        // Counting comes first. processTriggeredCampaigns only judges the counts already stored.
        manager.incrementEventCountForLog(log(name), location);
        return manager.processTriggeredCampaigns(location);
    }

    private static Log log(String name) {
        Log log = new Log();
        log.setName(name);
        // Type 2 matches the event type that every trigger here declares.
        log.setType(2);
        log.setDetails(new Details());
        return log;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
