/*
 * Follows a guest from a viewed call link to the end of the call. The link's reference and its
 * parameters pick the path: a direct call, a pincode, the HTTP queue, the engine's queue or an
 * invitation. Each test plays the remote side through StubEngine and the backend data, then waits
 * for the events that Recorder collects. The paths that reach a call share awaitCallScreen and
 * then peerHangsUp, in that order, since the hang-up checks that the screen built by the first is
 * finishing.
 */
package com.lanmezo.universal.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.scenario.Scenario;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.User;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * A guest opens a link: the reference, consent, display name, permissions, the connection, the
 * call the usecase names and the call screen, on the backend and engine stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestFlowTest extends AppCase {

    /**
     * Each subscribed method only adds its event to the shared events list, which is where await
     * finds engine status, data channel acks, HTTP queue requests, call reports and scenario
     * status.
     */
    public class Recorder {
        @Subscribe
        public void on(StatusEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(DataChannelAckEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(HttpAcdRequest e) {
            events.add(e);
        }

        @Subscribe
        public void on(CallReportEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(Scenario.StatusEvent e) {
            events.add(e);
        }
    }

    /** Plays the remote side once the guest starts connecting (a connect resets the engine). */
    public static class OnConnecting {
        /**
         * Runs on every CONNECTING status, so a flow that connects twice plays the remote side
         * twice.
         */
        private final Runnable remote;

        OnConnecting(Runnable remote) {
            this.remote = remote;
        }

        @Subscribe
        public void on(Rtcc.Status status) {
            // Statuses other than CONNECTING do nothing, and the check repeats on each connect
            // attempt.
            if (status == Rtcc.Status.CONNECTING) {
                remote.run();
            }
        }
    }

    /**
     * Set by awaitCallScreen and read by peerHangsUp; it stays null until a call screen has been
     * built.
     */
    private Activity callScreen;

    @Before
    public void record() {
        // Registered before each test so that no event of the flow goes unrecorded before the
        // first await.
        Universal.register(new Recorder());
    }

    private static void acceptConsent() {
        // Clicks the positive button of the latest dialog, so it relies on the consent dialog
        // being the newest one shown.
        until("the consent dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the call screen the app opens over an ACTIVE call, and shows it. */
    private void awaitCallScreen() {
        // ACTIVE is awaited first, and the loop then pops started activities until it reaches
        // CallActivity, so earlier starts such as the loading screen are consumed and skipped.
        await(StatusEvent.class, e -> e.getStatus() == Call.CallStatus.ACTIVE);
        // A one-element array lets the lambda keep the last intent it popped, which is then used
        // to build the screen.
        Intent[] next = new Intent[1];
        until("the call screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(CallActivity.class.getName()));
        // Robolectric only records an activity start; building and setting up the activity from
        // that intent is what runs the call screen.
        callScreen = Robolectric.buildActivity(CallActivity.class, next[0]).setup().get();
    }

    /** The peer hangs up after 3 s: the call reports its end, the screen closes, the scenario ends. */
    private void peerHangsUp() {
        // Moving the clock 3 s before the remote hangup gives the report an active duration of at
        // least 3000 ms; the total duration also counts the time before ACTIVE, so it can't be
        // shorter.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        StubEngine.remoteHangup();
        CallReportEvent report = await(CallReportEvent.class, e -> true);
        assertEquals(Call.EndReason.REMOTE, report.getResult());
        assertTrue(report.getActiveDuration() >= 3000);
        assertTrue(report.getDuration() >= report.getActiveDuration());
        // The scenario end is awaited after the report, and only then is the call screen expected
        // to be finishing.
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        assertTrue(callScreen.isFinishing());
    }

    @Test
    public void directCall() {
        // The link names callee agent01 and uid guest01; the data channel ack shows that the
        // guest's request reached the agent before the agent calls in.
        viewLink("https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=guest01");
        // The agent gets the guest's request, then calls the guest.
        await(DataChannelAckEvent.class, e -> true);
        StubEngine.incomingCall("agent01");
        awaitCallScreen();
        // A direct call with a uid connects as an external user, unlike the pincode flow below.
        assertTrue(Rtcc.instance().user() instanceof User.ExternalUser);
        peerHangsUp();
    }

    @Test
    public void pincodeCallAsksConsentAndName() {
        // The returned pin goes into the link, and the ref-code case report settings make a name
        // mandatory, so the name form has to appear after consent.
        String pin = backend.data().createPincode("1", "10", null);
        // The case report the server makes for the reference asks for a name.
        backend.data().setCaseReportSettings("ref-code", Collections.singletonMap("display_name_mode", "mandatory"));
        viewLink("https://call.vendor.example/call/ref-code?pin=" + pin);
        Activity loading = nextActivity();
        acceptConsent();
        // The form is looked up on the loading screen the link opened; the name typed here has to
        // reach the engine user as its display name.
        View form = loading.findViewById(R.id.display);
        until("the name form", () -> form.getVisibility() == View.VISIBLE);
        ((EditText) loading.findViewById(R.id.universal_displayame_edit)).setText("Jane Doe");
        loading.findViewById(R.id.universal_displayname_button_ok).performClick();
        // The guest connects with the pin and the name entered, then calls the pin.
        awaitCallScreen();
        // Connecting with a pin makes the engine user a six-digit user.
        assertTrue(Rtcc.instance().user() instanceof User.SixDigitsUser);
        assertEquals("Jane Doe", Rtcc.instance().user().getDisplayName());
        peerHangsUp();
    }

    @Test
    public void acdRequestWaitsOnTheLoadingScreenThenAnAgentCalls() {
        viewLink("https://call.vendor.example/call/ref-acd");
        Activity loading = nextActivity();
        TextView message = loading.findViewById(R.id.universal_loading_message);
        // The server's queue answers 30 s for the one request waiting.
        until("the waiting time", () -> "Estimated wait time: 00:30".equals(message.getText().toString()));
        // The queue tells the guest of a new estimate.
        StubEngine.remoteData("agent01", "@INCOMING_REQUEST@{\"id\":\"1\",\"status\":\"waiting_time\",\"waiting_time\":90}".getBytes());
        // A waiting_time of 90 seconds is shown as 01:30, in the same mm:ss form as the 30 s
        // estimate shown as 00:30.
        until("the new waiting time", () -> "Estimated wait time: 01:30".equals(message.getText().toString()));
        StubEngine.incomingCall("agent01");
        awaitCallScreen();
        peerHangsUp();
    }

    @Test
    public void acdRequestIsCancelledWhenTheGuestLeaves() {
        viewLink("https://call.vendor.example/call/ref-acd");
        // The HTTP queue request has to exist before the interruption; once the scenario ends, the
        // first agent request on the backend has to reach the status attendee_cancel.
        await(HttpAcdRequest.class, e -> true);
        Universal.getScenarioManager().interrupt();
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        until("the cancel", () -> "attendee_cancel".equals(backend.data().all("agentRequests").get(0).get("status")));
    }

    @Test
    public void acdQueueOfTheEngineShowsOnTheLoadingScreenThenTheAgentsConferenceIsJoined() {
        // Usecase 12 without the HTTP queue: the engine's queue.
        Map<String, Object> reference = new HashMap<>(backend.data().get("references", "ref-acd"));
        // The copy keeps every other field of ref-acd under the new id ref-queue and drops only
        // customizations.
        reference.put("id", "ref-queue");
        reference.remove("customizations");
        backend.data().putReference(reference);
        // The mpi comes from conference 5 on the backend, so the remote host and the later call
        // request name the same conference.
        String mpid = (String) backend.data().get("conferences", "5").get("mpi");
        // The queue report and the remote host are played only once the guest starts connecting.
        Universal.register(new OnConnecting(() -> {
            StubEngine.acdQueue(1, "agent01");
            StubEngine.remoteHost(mpid, "agent01", "Agent");
        }));
        viewLink("https://call.vendor.example/call/ref-queue");
        Activity loading = nextActivity();
        TextView message = loading.findViewById(R.id.universal_loading_message);
        // Once the engine reports the queue with agent01, the loading message says an agent will
        // answer shortly, with no wait time shown.
        until("the agent", () -> "An agent will answer shortly.".equals(message.getText().toString()));
        // The agent's CALL_REQUEST data names the conference's mpi, and the guest then joins that
        // conference as an attendee rather than taking a direct call.
        StubEngine.remoteData("agent01", ("@CALL_REQUEST@{\"mpi\":\"" + mpid + "\"}").getBytes());
        awaitCallScreen();
        assertEquals(Call.CallType.CONFERENCE_ATTENDEE, Rtcc.instance().call().getCall().getType());
        peerHangsUp();
    }

    @Test
    public void attendeeJoinsTheConferenceOfAnInvitation() {
        String mpid = (String) backend.data().get("conferences", "5").get("mpi");
        Universal.register(new OnConnecting(() -> StubEngine.remoteHost(mpid, "agent1", "Agent One")));
        viewLink("https://call.vendor.example/call/ref-code?invitation=1");
        nextActivity();
        acceptConsent();
        awaitCallScreen();
        assertEquals(Call.CallType.CONFERENCE_ATTENDEE, Rtcc.instance().call().getCall().getType());
        peerHangsUp();
    }

    @Test
    public void unknownReferenceOrExpiredInvitationEndsBeforeConnecting() {
        // The unknown reference ends the scenario without connecting, the expired invitation 2 is
        // then tried in the same test, and no engine user exists after either.
        viewLink("https://call.vendor.example/call/ref-unknown");
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        viewLink("https://call.vendor.example/call/ref-code?invitation=2");
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        assertNull(Rtcc.instance().user());
    }

    @Test
    public void refusedCredentialsShowTheConnectionError() {
        // The credentials of uid bad are refused, and the failure shows as a toast with code 0.
        viewLink("https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=bad");
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        assertEquals("Authentication failed (code 0).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostNetworkShowsTheConnectionError() {
        viewLink("https://call.vendor.example/call/ref-code?pin=123456");
        nextActivity();
        // The network goes after the loading screen opens but before consent, so the error comes
        // when the flow tries to connect, and no engine user is left.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        acceptConsent();
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        assertEquals("Network error (code 0). Please check your connection.", ShadowToast.getTextOfLatestToast());
        assertNull(Rtcc.instance().user());
    }

    @Test
    public void declinedRequestOpensTheCallNotStartedPage() {
        // callNotStartedUrl is percent-encoded in the link; the page opened after the decline is
        // its decoded value with reason=declined appended.
        viewLink("https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=guest01"
                + "&callNotStartedUrl=https%3A%2F%2Fexample.invalid%2Fback");
        await(DataChannelAckEvent.class, e -> true);
        // The agent's @M2M_DECLINE@ data refuses the request, and this alone ends the scenario.
        StubEngine.remoteData("agent01", "@M2M_DECLINE@".getBytes());
        await(Scenario.StatusEvent.class, e -> e.getStatus() == Scenario.Status.ENDED);
        Intent page;
        // Activities started earlier in the flow are popped and skipped until the ACTION_VIEW
        // intent of the page comes up.
        do {
            page = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(page.getAction()));
        assertEquals("https://example.invalid/back?reason=declined", page.getDataString());
    }
}
