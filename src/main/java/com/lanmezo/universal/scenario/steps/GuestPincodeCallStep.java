/*
 * Runs a guest call for the CODE distribution. When the call layer is ready, it sends "SIPOK@@"
 * followed by the serialized session request over the data channel. It then asks the guest manager
 * which call action to take, and dials the queue name on CALL. Meeting point events are handled
 * only for attendee points: an error is logged and interrupts the step, and an ACCEPT request
 * joins that meeting point. Call options are applied when the call rings.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.guest.Calls;
import com.lanmezo.universal.guest.GuestManager;
import com.lanmezo.universal.internal.model.SessionRequest;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Guest call step for the CODE call distribution
 */
public class GuestPincodeCallStep extends CallStep {

    /**
     * Holds the queue name, which create checks is not empty. It is dialled on a CALL action,
     * while the data-channel message goes to the label.
     */
    private final String target;

    private GuestPincodeCallStep(CallContext session, String target) {
        super(session);
        this.target = target;
    }

    public static GuestPincodeCallStep create(CallContext session) {
        // An empty queue name yields null instead of a step, and RtccConnectStep then interrupts.
        String target = session.params.getQueueName();
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        return new GuestPincodeCallStep(session, target);
    }

    @Override
    protected void onCallReady() {
        Log.d("GuestPincodeCallStep", "execute() called");
        // The message goes to the label when one is set, otherwise to the literal "recipient".
        String recipient = getDelegate().params.getLabel();
        if (TextUtils.isEmpty(recipient)) {
            recipient = "recipient";
        }
        sendDataChannelMessage(recipient,
                "SIPOK@@" + new SessionRequest(Universal.getAppContext(), getDelegate()).serialize());

        // The action is requested only after the message has been sent. Both callbacks do nothing
        // once the step has left ACTIVE. A failure interrupts the step, and actions other than
        // CALL are ignored.
        Universal.getGuestManager().requestCallAction(getDelegate(), new GuestManager.CallsCallback() {
            @Override
            public void onFailure() {
                if (!isState(StepState.ACTIVE)) {
                    return;
                }
                interruptStep();
            }

            @Override
            public void onAction(Calls.Action action) {
                if (!isState(StepState.ACTIVE)) {
                    return;
                }
                switch (action) {
                    case CALL:
                        dial(target);
                        break;
                }
            }
        });
    }

    // ------------------------------------------------
    // ---- UNIVERSAL EVENTS
    // ------------------------------------------------

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent errorEvent) {
        // Error events for meeting points that are not attendee points are ignored.
        if (!errorEvent.getPoint().isAttendee()) {
            return;
        }
        Universal.getLog().error(errorEvent.getMessage());
        interruptStep();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent requestEvent) {
        if (!requestEvent.getPoint().isAttendee()) {
            return;
        }
        Universal.getLog().debug(requestEvent.toString());
        // Only ACCEPT is acted on. Other request types are just logged at debug level.
        switch (requestEvent.getType()) {
            case ACCEPT:
                joinMeeting(requestEvent.getPoint());
                break;
        }
    }

    // ------------------------------------------------
    // ---- RTCC EVENTS
    // ------------------------------------------------

    @Override
    @Subscribe
    public void onCallStatusEvent(StatusEvent statusEvent) {
        super.onCallStatusEvent(statusEvent);
        switch (statusEvent.getStatus()) {
            case RINGING:
                applyCallOptions(statusEvent.getCall());
                break;
        }
    }
}
