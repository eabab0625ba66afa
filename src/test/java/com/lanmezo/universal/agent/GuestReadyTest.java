/*
 * Covers the guest-ready push for an agent's code and the agent's answers. AgentCase.guestReady
 * registers, creates a code for meeting point MPI, delivers the push and waits for the single
 * full-screen notification. Each test then answers by the notification's action, by the pending
 * screen's deny button, by letting a minute pass, or by accepting a code of another usecase. The
 * app reports each stage by PATCHing the case report, so report(n) waits for the (n+1)th PATCH and
 * reads its body.
 */
package com.lanmezo.universal.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.lanmezo.stub.backend.RecordedRequest;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.steps.RtccConnectStep;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.Call;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * A guest is ready for the agent's code: the push, the full-screen notification, and what the
 * agent answers (accept, deny, nothing for a minute).
 */
@RunWith(RobolectricTestRunner.class)
public class GuestReadyTest extends AgentCase {

    /**
     * Call and meeting-point status events are posted on the engine's bus, so this recorder is
     * registered there and adds them to the same events list that await searches.
     */
    public class CallRecorder {
        @Subscribe public void on(StatusEvent e) { events.add(e); }
        @Subscribe public void on(net.midanex.sdk.event.meetingpoint.StatusEvent e) { events.add(e); }
    }

    /** Waits for the app to have sent count such requests. */
    private List<RecordedRequest> sent(String method, String path, int count) {
        // The wait is for at least count requests, not exactly count, so later requests of the
        // same kind do not stall it. The full ordered list is then returned.
        until(count + " " + method + " " + path, () -> backend.requests(method, path).size() >= count);
        return backend.requests(method, path);
    }

    /**
     * Indexes start at 0: report(1) waits for two PATCHes to this case report and returns the
     * second body.
     */
    private String report(int index) {
        return sent("PATCH", "v1.7/user/case-reports/" + caseId, index + 1).get(index).bodyString();
    }

    @Test
    public void acceptStartsTheHostCallWhichIsRecordedAndReleasesTheCode() throws Exception {
        // The recorder is registered before guestReady, so no status event from the call is
        // missed.
        Rtcc.instance().bus().register(new CallRecorder());
        Notification notification = guestReady();
        assertEquals(UniversalAgentCallPendingActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(report(0), report(0).contains("received-notification"));

        // Action 1 accepts. Tapping delivers its broadcast to the manifest's receiver, which
        // removes the notification and reports call-accepted.
        tap(notification.actions[1].actionIntent);
        assertEquals(0, shown(R.id.universal_guest_ready_notification_id).size());
        assertTrue(report(1), report(1).contains("call-accepted"));
        await(net.midanex.sdk.event.meetingpoint.StatusEvent.class, e -> e.getStatus() == MeetingPoint.MeetingPointState.HOSTED);
        // The guest joins only once the meeting point is hosted, and the join then makes the call
        // active.
        StubEngine.joinRequest(MPI, "guest-1", "Guest");
        await(StatusEvent.class, e -> e.getStatus() == Call.CallStatus.ACTIVE);

        // The recording id is read from the backend's answer to the create request, so its PATCH
        // requests can be matched by path.
        String recording = new JSONObject(sent("POST", "v2/recordings", 1).get(0).responseBody())
                .getJSONObject("data").getString("id");
        assertTrue(sent("PATCH", "v2/recordings/" + recording, 1).get(0).bodyString().contains("\"completed\":true"));
        // After the remote hangup, a second PATCH to the same recording follows; then the code is
        // deleted on the backend and cleared in the manager.
        StubEngine.remoteHangup();
        assertTrue(sent("PATCH", "v2/recordings/" + recording, 2).get(1).bodyString().contains("\"started\":true"));
        sent("DELETE", "v2/pincodes/" + pin, 1);
        until("the code to be released", () -> agents.getCode() == null);
    }

    @Test
    public void acceptForAQueueUsecaseEndsTheScenarioAndDisconnects() throws Exception {
        // Accepting a code of usecase "12" must end the scenario and leave the engine idle.
        tap(guestReady("12").actions[1].actionIntent);
        until("the scenario to end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        until("the disconnect", () -> Rtcc.instance().status() == Rtcc.Status.IDLE);
    }

    @Test
    public void denyOnThePendingScreenReportsDeclinesAndCloses() {
        Notification notification = guestReady();
        // The pending screen is built from the notification's full-screen intent, the same intent
        // the system would launch.
        UniversalAgentCallPendingActivity screen = Robolectric.buildActivity(UniversalAgentCallPendingActivity.class,
                shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
        screen.findViewById(R.id.universal_agent_call_pending_deny).performClick();
        assertTrue(report(1), report(1).contains("call-declined"));
        assertEquals(0, shown(R.id.universal_guest_ready_notification_id).size());
        until("the screen to close", screen::isFinishing);
        declineEnds();
    }

    @Test
    public void aMinuteUnansweredCancelsAndDeclines() {
        guestReady();
        // Moving the main looper clock on by one minute fires the unanswered timeout: the
        // notification is cancelled and call-declined is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, shown(R.id.universal_guest_ready_notification_id).size());
        assertTrue(report(1), report(1).contains("call-declined"));
        declineEnds();
    }

    /** A denial runs a scenario that only connects to decline, then ends and resets the flag. */
    private void declineEnds() {
        // Declining runs a scenario of its own; once it ends, RtccConnectStep.declined must be
        // false again.
        until("the decline to end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        assertFalse(RtccConnectStep.declined);
    }
}
