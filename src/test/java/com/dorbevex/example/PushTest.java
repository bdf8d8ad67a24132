/*
 * Simulates push delivery by starting GcmService with a RECEIVE intent, then inspects the
 * notifications recorded by Robolectric's NotificationManager shadow and sends their
 * PendingIntents through ExampleHost. The registration tests check the device token and push
 * opt-in held by the backend; the rest check the title, buttons, tap logging, launch extras and
 * cancellation that follow from the payload below.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.service.GcmService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Push registration, receipt, and taps on the notification and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Payload with an alert, three buttons of the url, positive and section kinds, and an FA block
     * whose i is the push id used in opening logs and notification tags, and whose c pairs become
     * launch extras, here promo=42.
     */
    private static final String PUSH = "{\"aps\":{\"alert\":\"Hello there\",\"buttons\":["
            + "{\"identifier\":\"open\",\"text\":\"Open\",\"action\":\"url\",\"url\":\"http://127.0.0.1:8088/state\"},"
            + "{\"identifier\":\"later\",\"text\":\"Later\",\"action\":\"positive\"},"
            + "{\"identifier\":\"go\",\"text\":\"Go\",\"action\":\"section\",\"section\":4,\"parameters\":{\"shelf\":\"b2\"}}],"
            + "\"other\":{\"FA\":{\"i\":\"push-1\",\"d\":0,\"c\":[{\"k\":\"promo\",\"v\":\"42\"}]}}}}";

    @Test
    public void withoutPlayServicesNoTokenIsAskedFor() throws Exception {
        ExampleHost.launch();
        DorbeVex.registerGcm();
        ExampleHost.runAll();
        // Without Play services present no token is requested, so none is stored.
        assertNull(Configuration.getDeviceToken());
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void theTokenReachesTheBackendWithThePushOptIn() throws Exception {
        // The backend keys the device under ANDROID_ID, so setting it lets the test find the
        // entry.
        Settings.Secure.putString(ExampleHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "push-device");
        ExampleHost.launch();
        DorbeVex.registerGcm();
        ExampleHost.runAll();
        String token = Configuration.getDeviceToken();
        JSONObject device = ExampleHost.backendState().getJSONObject("devices").getJSONObject("push-device");
        assertEquals(token, device.getString("deviceToken"));
        assertTrue(device.getBoolean("acceptAlert"));

        // Withdrawing push authorization updates acceptAlert on the backend, and the token stays
        // marked as sent.
        DorbeVex.setPushAuthorization(false);
        ExampleHost.runAll();
        device = ExampleHost.backendState().getJSONObject("devices").getJSONObject("push-device");
        assertFalse(device.getBoolean("acceptAlert"));
        assertTrue(Configuration.isDeviceTokenSent());
    }

    @Test
    public void aMessageFromTheSdksSenderPostsANotificationWithItsButtons() throws Exception {
        // The host is sent to the background before messages arrive.
        ExampleHost.background(TestApp.launchPastWelcome());
        receive("another-sender");
        // A message from another sender yields no notification.
        assertTrue(notifications().isEmpty());

        receive(DorbeVex.getGcmSenderId());
        Notification notification = notifications().get(0);
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no title in the payload, the notification title is the app's label.
        assertEquals("DorbeVex Example", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, notification.actions.length);

        // With labelRes 0 the title comes from nonLocalizedLabel instead of a string resource.
        ExampleHost.app().getApplicationInfo().labelRes = 0;
        ExampleHost.app().getApplicationInfo().nonLocalizedLabel = "Literal label";
        receive(DorbeVex.getGcmSenderId());
        assertEquals("Literal label", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void tappingTheNotificationLogsTheOpeningAndCallsTheMessageHandler() throws Exception {
        ExampleHost.background(TestApp.launchPastWelcome());
        receive(DorbeVex.getGcmSenderId());
        Notification notification = notifications().get(0);
        // A second message with id push-2, so two notifications are shown at once.
        receive(DorbeVex.getGcmSenderId(), PUSH.replace("push-1", "push-2"));

        ExampleHost.startedActivities.clear();
        // Tapping logs the opening with the message's push id.
        ExampleHost.send(notification.contentIntent);
        assertEquals("push-1", TestApp.lastLog("FALogNameApplicationOpenedFromPushMessage").getDetails().getData());
        // Each notification is posted with its push id as tag and that id's hashCode as number.
        ExampleHost.send(shadowOf(manager()).getNotification("push-2", "push-2".hashCode()).contentIntent);
        assertEquals("push-2", TestApp.lastLog("FALogNameApplicationOpenedFromPushMessage").getDetails().getData());
        // Both taps cancel their notifications.
        assertTrue(notifications().isEmpty());
        Intent launch = ExampleHost.startedActivities.get(0);
        assertEquals(ExampleActivity.class.getName(), launch.getComponent().getClassName());
        // Before a handler is set, the tap launches the app's activity with the payload's c pairs
        // as string extras.
        assertEquals("42", launch.getStringExtra("promo"));

        final Map<String, String> clicked = new HashMap<>();
        // Once a message handler is set, a tap passes it the same key and value pairs.
        DorbeVex.setMessageHandler(new MessageHandler() {
            @Override
            public void onPushMessageClicked(Context context, Map<String, String> messageInfos) {
                clicked.putAll(messageInfos);
            }

            @Override
            public void onInAppMessageClicked(Context context, String messageUrl, Map<String, String> messageInfos) {
            }
        });
        ExampleHost.send(notification.contentIntent);
        assertEquals("42", clicked.get("promo"));
    }

    @Test
    public void tappingAButtonRunsItsActionAndCancelsTheNotification() throws Exception {
        ExampleHost.background(TestApp.launchPastWelcome());
        receive(DorbeVex.getGcmSenderId());
        ExampleHost.startedActivities.clear();
        // The url button opens its address with ACTION_VIEW and cancels the notification.
        ExampleHost.send(notifications().get(0).actions[0].actionIntent);
        Intent view = ExampleHost.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8088/state", view.getDataString());
        assertTrue(notifications().isEmpty());

        receive(DorbeVex.getGcmSenderId());
        // The section button starts the app's activity with the section as EXTRA_FA_SECTION and
        // its parameters as extras.
        ExampleHost.send(notifications().get(0).actions[2].actionIntent);
        Intent section = ExampleHost.startedActivities.get(1);
        assertEquals(ExampleActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("4", section.getStringExtra("EXTRA_FA_SECTION"));
        assertEquals("b2", section.getStringExtra("shelf"));
        assertTrue(notifications().isEmpty());
    }

    private static void receive(String sender) throws Exception {
        receive(sender, PUSH);
    }

    private static void receive(String sender, String push) throws Exception {
        // Addressed to GcmService directly, so the receive path runs without a broadcast; from
        // carries the sender and message the payload.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(ExampleHost.app(), GcmService.class);
        intent.putExtra("from", sender);
        intent.putExtra("message", push);
        ExampleHost.app().startService(intent);
        ExampleHost.runAll();
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    private static NotificationManager manager() {
        return (NotificationManager) ExampleHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
