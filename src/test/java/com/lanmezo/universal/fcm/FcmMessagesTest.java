/*
 * Drives push handling end to end: a test registers an agent where it needs one, pushes data
 * messages by type with a JSON payload or as a raw MESSAGING_EVENT intent, and then checks the
 * notifications shown, the events it awaits, the agent's code and session, and the backend's
 * records. Notifications are picked out by the id they are shown under, so ping and feature
 * notifications are counted apart. The token test relies on order: the instance id is deleted
 * before a new one is fetched, and the started services have to run before the token update can be
 * awaited.
 */
package com.lanmezo.universal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.AgentCase;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UnregistrationEvent;
import com.lanmezo.universal.internal.ui.NotificationChannelType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push messages delivered to the declared FcmListenerService, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagesTest extends AgentCase {

    /**
     * String.valueOf turns a missing title into the text null instead of throwing, and turns
     * styled text into plain characters so that titles compare as strings.
     */
    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void pingAndTestShowThePingNotification() {
        register();
        // The title carries HTML markup, yet the assertion below expects "Hello", so the shown
        // title has to be plain text.
        push("ping", "{\"title\":\"<b>Hello</b>\",\"text\":\"from the console\"}");
        push("test", "{\"title\":\"Test\",\"content\":\"a test\"}");
        // Both message types are shown under the same notification id, so two entries under it
        // mean each push was shown; the titles are compared as a set because the order of the two
        // is not asserted.
        until("two notifications", () -> shown(R.id.universal_ping_notification_id).size() == 2);
        Set<String> titles = new HashSet<>();
        for (Notification notification : shown(R.id.universal_ping_notification_id)) {
            titles.add(title(notification));
        }
        assertEquals(new HashSet<>(Arrays.asList("Hello", "Test")), titles);
    }

    @Test
    public void unknownAndMalformedMessagesArePostedRawOnly() {
        register();
        push("weather", "{}");
        push("guest-ready", "not json");
        // Awaiting each RemoteMessage proves that both pushes arrived and were posted raw; idle
        // then drains pending work so that a late notification would still be counted before the
        // zero checks.
        await(RemoteMessage.class, m -> m.getData().containsKey("weather"));
        await(RemoteMessage.class, m -> m.getData().containsKey("guest-ready"));
        idle();
        assertEquals(0, shown(R.id.universal_ping_notification_id).size());
        assertEquals(0, shown(R.id.universal_guest_ready_notification_id).size());
    }

    @Test
    public void pincodeMessagesSetTheAgentsCode() {
        register();
        // The second argument, 10, comes back as the usecase id of the Code, although the pushes
        // below carry only the pincode's id.
        String pin = backend.data().createPincode("1", "10", null);
        String id = "{\"id\":\"" + pin + "\"}";
        push("pincode-created", id);
        assertEquals("10", await(Code.class, c -> pin.equals(c.getValue())).getUsecaseId());
        assertEquals(pin, agents.getCode().getValue());
        // The same id payload is reused for resent and destroyed, so the message type alone
        // decides whether the Code is marked resent or deleted; destroyed leaves the agent with no
        // code.
        push("pincode-resent", id);
        assertEquals(pin, await(Code.class, Code::isResent).getValue());
        push("pincode-destroyed", id);
        await(Code.class, Code::isDeleted);
        assertNull(agents.getCode());
    }

    @Test
    public void agentUnregisteredClearsOnlyItsOwnSession() {
        Agent agent = register();
        // A token that is not the registered agent's has to be ignored; no event is awaited in
        // that case, so idle lets the handler finish before the agent is checked.
        push("agent-unregistered", "{\"authorization-token\":\"someone-else\"}");
        idle();
        assertNotNull(agents.getAgent());
        push("agent-unregistered", "{\"authorization-token\":\"" + agent.getToken() + "\"}");
        await(UnregistrationEvent.class, e -> true);
        assertNull(agents.getAgent());
    }

    /**
     * shown() is queried with the channel id resource of DEFAULT_HIGH as the id that feature
     * notifications appear under.
     */
    private static final int FEATURE = NotificationChannelType.DEFAULT_HIGH.getChannelIdRes();

    /**
     * Builds the intent the system delivers for a data message: the data keys travel as plain
     * string extras, and case must come back inside the data extra of the intent that the
     * notification opens.
     */
    private Intent featureIntent(String feature) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("feature", feature).putExtra("title", "New " + feature).putExtra("text", "Open it")
                .putExtra("case", "C-1");
    }

    @Test
    public void featureMessagesOpenTheScreenTheyName() throws Exception {
        String[][] features = {
                {"upload_file", "com.lanmezo.isoplexis.offline.OfflineMediaActivity", "com.lanmezo.universal.action.OFFLINE"},
                {"smart_ocr", "com.lanmezo.isoplexis.OCR.liveOCR.PickModelActivity", "com.lanmezo.universal.action.OCR"},
                {"video_session", "com.lanmezo.isoplexis.StartActivity", "com.lanmezo.universal.action.START"}};
        // Each pass checks the single notification under that id: its title, the class and action
        // its content intent opens, that the package manager resolves that activity, and that the
        // data extra holds the case and the feature as JSON.
        for (String[] feature : features) {
            push(featureIntent(feature[0]));
            List<Notification> all = shown(FEATURE);
            assertEquals(1, all.size());
            Notification shown = all.get(0);
            assertEquals("New " + feature[0], title(shown));
            Intent open = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(feature[1], open.getComponent().getClassName());
            assertEquals(feature[2], open.getAction());
            assertNotNull(feature[1], app.getPackageManager().resolveActivity(open, 0));
            JSONObject data = new JSONObject(open.getStringExtra("data"));
            assertEquals("C-1", data.getString("case"));
            assertEquals(feature[0], data.getString("feature"));
        }
    }

    @Test
    public void aNewTokenIsStoredPostedAndSentWithTheIdentityInvalidateClearsIt() throws Exception {
        Agent agent = register();
        // Deleting the instance id first makes getInstanceId issue a fresh token;
        // runStartedServices then runs the services started meanwhile, so that the update event
        // carrying that token can arrive.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        runStartedServices();
        await(FcmTokenUpdateEvent.class, e -> token.equals(e.getToken()));
        assertEquals(token, Universal.getFcmManager().getToken());
        until("the identity's token", () -> token.equals(agent.getFcmToken()));
        // The same token has to show up in three places: the FCM manager, the agent in memory, and
        // the fcm-token attribute of identity 1 on the backend.
        assertEquals(token, ((Map<?, ?>) backend.data().get("identities", "1").get("attributes")).get("fcm-token"));

        // invalidateToken has to post an update with a null token and clear the stored one; the
        // last wait checks that the token in the firebase_instance_id preferences is removed too.
        Universal.getFcmManager().invalidateToken();
        await(FcmTokenUpdateEvent.class, e -> e.getToken() == null);
        assertNull(Universal.getFcmManager().getToken());
        until("the instance id to go", () -> app.getSharedPreferences("firebase_instance_id", 0).getString("token", null) == null);
    }
}
