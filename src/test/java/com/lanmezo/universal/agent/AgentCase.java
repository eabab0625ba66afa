package com.lanmezo.universal.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

import net.midanex.sdk.eventbus.Subscribe;

/**
 * The agent's side of the app: records what the agent code posts, registers through the link and
 * plays the system's part for pushes and service starts.
 */
public abstract class AgentCase extends AppCase {

    public class Recorder {
        @Subscribe public void on(Agent e) { events.add(e); }
        @Subscribe public void on(Consent e) { events.add(e); }
        @Subscribe public void on(Usecases e) { events.add(e); }
        @Subscribe public void on(Usecase e) { events.add(e); }
        @Subscribe public void on(Code e) { events.add(e); }
        @Subscribe public void on(RegistrationEvent e) { events.add(e); }
        @Subscribe public void on(UnregistrationEvent e) { events.add(e); }
        @Subscribe public void on(FcmTokenUpdateEvent e) { events.add(e); }
        @Subscribe public void on(RemoteMessage e) { events.add(e); }
    }

    protected static final String MPI = "abcdefghij0123456789ABCDEFGHIJ";

    protected AgentManager agents;
    protected String pin;
    protected String caseId;

    @Before
    public void record() {
        agents = Universal.getAgentManager();
        Universal.register(new Recorder());
    }

    /** The notifications shown under the id. */
    protected List<Notification> shown(int id) {
        List<Notification> shown = new ArrayList<>();
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (n.getId() == id) {
                shown.add(n.getNotification());
            }
        }
        return shown;
    }

    /** Registers the seeded agent through its link and waits for the session. */
    protected Agent register() {
        viewLink("https://call.vendor.example/register/reg-agent1");
        return await(RegistrationEvent.class, e -> true).getAgent();
    }

    /** Registers, gets a code for the meeting point MPI from the console, and delivers the guest's ready push. */
    protected Notification guestReady() {
        return guestReady("10");
    }

    /** As {@link #guestReady()}, for a code of the given usecase. */
    protected Notification guestReady(String usecase) {
        register();
        pin = backend.data().createPincode("1", usecase, Collections.singletonMap("mpi", MPI));
        push("pincode-created", "{\"id\":\"" + pin + "\"}");
        caseId = await(Code.class, c -> pin.equals(c.getValue())).getCaseReportId();
        push("guest-ready", "{\"pincode\":\"" + pin + "\",\"usecase\":" + usecase + ",\"guest-uid\":\"guest-1\","
                + "\"rtcc-token\":\"0a1b2c\",\"case-report-id\":\"" + caseId + "\"}");
        until("the notification", () -> shown(R.id.universal_guest_ready_notification_id).size() == 1);
        return shown(R.id.universal_guest_ready_notification_id).get(0);
    }

    /** Delivers the notification action's broadcast to the receiver the manifest declares. */
    protected void tap(PendingIntent action) throws Exception {
        Intent intent = shadowOf(action).getSavedIntent();
        String name = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(app, intent);
    }

    /** Delivers a push as the system does: to the service that declares the messaging action. */
    protected void push(String key, String value) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        push(intent.putExtra(key, value));
    }

    /** Runs the services the app started, as the system would. */
    protected void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            push(intent);
        }
    }

    /** Starts the service the intent resolves to in the manifest and runs the intent. */
    protected void push(Intent intent) {
        ResolveInfo info = app.getPackageManager().queryIntentServices(intent, 0).get(0);
        try {
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
