/*
 * Checks how campaigns fetched at launch are stored and shown: events logged through the SDK match
 * campaign triggers, and matching campaigns appear as dialogs, rich pages, receiver callbacks or
 * local notifications, with buttons and displays writing logs keyed by campaign. Each test
 * launches the host, logs events and calls ExampleHost.runAll so queued work has finished before
 * the dialog, activity, notification or database is inspected.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Campaigns served by the backend stand-in are stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    @Test
    public void aCampaignWithoutTriggerIsShownAsADialogWhoseButtonActsAndLogs() throws Exception {
        // Launch alone shows the welcome campaign, which has no trigger.
        ExampleHost.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
        ExampleHost.currentController().pause().resume();
        // Pausing and resuming must not build a second dialog: the latest dialog is still the same
        // object.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Cleared so that index 0 is the activity the button starts.
        ExampleHost.startedActivities.clear();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://127.0.0.1:8088/state", ExampleHost.startedActivities.get(0).getDataString());
        // The dismissal log's details map the campaign identifier to a value, here welcome to
        // visit.
        JSONObject details = (JSONObject) TestApp.lastLog("FALogNameDismissedClassicCampaign").getDetails().forRequest();
        assertEquals("visit", details.getString("welcome"));
        // Showing the campaign once marks its stored copy as viewed.
        assertTrue(Hub.getDatabase().getCampaign("welcome").isViewed());
    }

    @Test
    public void anEvaluationCampaignGoesThroughItsTwoSteps() throws Exception {
        TestApp.launchPastWelcome();
        DorbeVex.logEvent("Purchase");
        // The evaluation dialog is checked only after the second Purchase event.
        DorbeVex.logEvent("Purchase");
        ExampleHost.runAll();
        assertEquals("Do you like it?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button on the first step opens the second step's dialog instead of closing
        // the flow.
        assertEquals("Great", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ExampleHost.startedActivities.clear();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dorbevex.example", ExampleHost.startedActivities.get(0).getDataString());
        // Each step logs its dismissal with the pressed button's identifier under the campaign key
        // rate.
        assertEquals("FAPosBtn", detail("FALogNameDismissedConversationCampaignGlobal", "rate"));
        assertEquals("FARateBtn", detail("FALogNameDismissedConversationCampaignPos", "rate"));
    }

    @Test
    public void richCampaignsOpenTheirPageOrReachTheAppsReceiver() throws Exception {
        TestApp.launchPastWelcome();
        ExampleHost.startedActivities.clear();
        DorbeVex.logEvent("OpenPromo");
        ExampleHost.runAll();
        assertTrue(ExampleHost.currentActivity() instanceof RichCampaignActivity);
        // The page address is passed to RichCampaignActivity as the EXTRA_FA_URL extra.
        assertEquals("http://127.0.0.1:8088/state", ExampleHost.currentActivity().getIntent().getStringExtra("EXTRA_FA_URL"));
        assertEquals("FASDK", detail("FALogNameDisplayedConversationRichCampaign", "promo"));

        // Cleared so that index 0 is the line written by the app's receiver.
        ShadowLog.clear();
        DorbeVex.logEvent("OpenOffer");
        ExampleHost.runAll();
        // The offer campaign is handed to the app's receiver instead of an activity; the receiver
        // logs its title, URL and parameters.
        assertEquals("title=Offer url=http://127.0.0.1:8088/state parameters={discount=10}",
                ShadowLog.getLogsForTag(ExampleRichCampaignReceiver.TAG).get(0).msg);
    }

    @Test
    public void aLocalNotificationCampaignPostsItsNotificationWhenItsAlarmFires() throws Exception {
        TestApp.launchPastWelcome();
        DorbeVex.logEvent("Remind");
        ExampleHost.runAll();
        // The Remind event schedules an alarm with this action.
        assertTrue(TestApp.alarmActions().contains("com.dorbevex.android.notification.locale"));
        // Firing the alarms due within 2000 posts the notification, which also marks the campaign
        // viewed.
        ExampleHost.runAlarmsWithin(2000);
        NotificationManager manager = (NotificationManager) ExampleHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Come back to the store", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Hub.getDatabase().getCampaign("reminder").isViewed());
    }

    @Test
    public void aLocalNotificationCampaignWithoutTriggerIsScheduledWhenCampaignsAreUpdated() throws Exception {
        // Replacing the FAID meta-data before launch makes the host fetch another campaign set,
        // whose notification campaign has no trigger and so is scheduled as soon as campaigns are
        // updated.
        shadowOf(ExampleHost.app().getPackageManager()).getInternalMutablePackageInfo("com.dorbevex.example")
                .applicationInfo.metaData.putString("FAID", "notice-faid");
        ExampleHost.launch();
        ExampleHost.runAlarmsWithin(2000);
        NotificationManager manager = (NotificationManager) ExampleHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new shelf is open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void campaignsAreStoredWithTheirWholeTriggerConfAndOnlyOnce() throws Exception {
        ExampleHost.launch();
        Database database = Hub.getDatabase();
        Campaign reminder = null;
        // The loop keeps the last match; if no reminder is stored, the next line throws a
        // NullPointerException.
        for (Campaign campaign : database.getCurrentCampaigns(true)) {
            if ("reminder".equals(campaign.getIdentifier())) {
                reminder = campaign;
            }
        }
        CampaignTriggerConf conf = reminder.getTriggerConf();
        assertEquals(2, conf.getCampaignTriggers().size());
        // The second trigger's first event conf, read from the stored copy, shows that nested
        // event details survive storage.
        CampaignTriggerEventConf store = conf.getCampaignTriggers().get(1).getEventConfs().get(0);
        assertEquals("EnterArea", store.getEvent().getName());
        assertEquals("store-1", store.getEvent().getDetail());
        // Each stored event keeps a link back to its campaign.
        assertEquals(reminder, store.getEvent().getCampaign());
        assertEquals(">=", store.getOperator().getText());
        assertEquals(200, conf.getGeofencingAreas().get(0).getRadius());
        assertEquals("DeclineOffer", database.getCampaign("offer").getAllUnlessEvents().get(0).getName());
        assertTrue(database.getCampaign("promo").isEveryTime());

        int stored = database.getCurrentCampaigns().size();
        // Reloading campaigns adds no rows for ones already stored.
        RequestService.loadCampaigns(ExampleHost.app(), false);
        ExampleHost.runAll();
        assertEquals(stored, database.getCurrentCampaigns().size());
        // Inserting an already stored campaign again returns a negative id.
        assertTrue(database.insertCampaign(reminder) < 0);
    }

    @Test
    public void aNewSessionBringsEveryTimeCampaignsBackAndLeavesOneShotOnesViewed() throws Exception {
        TestApp.launchPastWelcome();
        DorbeVex.logEvent("OpenPromo");
        ExampleHost.runAll();
        // Once shown, promo drops out of the current campaigns.
        assertFalse(identifiers(Hub.getDatabase().getCurrentCampaigns()).contains("promo"));

        Thread.sleep(2);
        // A different identifier starts a new session, which brings promo back and resets its
        // trigger count to 0, while the one-shot welcome stays out.
        DorbeVex.setCurrentIdentifier("another-user");
        ExampleHost.runAll();
        List<String> current = identifiers(Hub.getDatabase().getCurrentCampaigns());
        assertTrue(current.contains("promo"));
        assertFalse(current.contains("welcome"));
        assertEquals(0, Hub.getDatabase().getCampaign("promo").getAllTriggerEventConfs().get(0).getCount());
    }

    /**
     * Clicks a button of the latest dialog, then drains queued work so the click's effects are in
     * place.
     */
    private static void click(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ExampleHost.runAll();
    }

    /**
     * Reads one key from the details of the last log with that name, as a JSON object; a missing
     * log ends in an exception.
     */
    private static String detail(String logName, String key) throws Exception {
        return ((JSONObject) TestApp.lastLog(logName).getDetails().forRequest()).getString(key);
    }

    private static List<String> identifiers(List<Campaign> campaigns) {
        List<String> identifiers = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            identifiers.add(campaign.getIdentifier());
        }
        return identifiers;
    }
}
