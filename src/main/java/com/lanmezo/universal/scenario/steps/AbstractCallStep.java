/*
 * Shared behaviour for steps that place a call towards an agent. When the call is ready, presence
 * is set online. Out-of-band data channel messages are routed by their text prefix. Meeting point
 * invites are accepted and the meeting is joined, and call options are applied when the call
 * rings. The static factory picks the HTTP ACD variant when the usecase carries an external ACD
 * parameter, and otherwise the SDK ACD variant built from the params' start and end times. Meeting
 * point errors and unreadable call requests interrupt the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.SessionRequest;
import com.lanmezo.universal.internal.status.ConnectionStatus;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

import org.json.JSONObject;

public abstract class AbstractCallStep extends CallStep {

    AbstractCallStep(CallContext delegate) {
        super(delegate);
    }

    @Override
    protected void onCallReady() {
        // Presence is sent as the enum ordinal, so the order of ConnectionStatus constants is what
        // the server receives.
        rtcc.presence().setPresence(ConnectionStatus.ONLINE.ordinal());
    }

    @Override
    protected void onUnhandledOutOfBand(DataChannelOutOfBandEvent oobEvent) {
        byte[] payload = oobEvent.getPayload();
        if (payload == null) {
            return;
        }
        // Decoded with the platform default charset, then matched by prefix, so the two branches
        // below are exclusive.
        final String s = new String(payload);
        if (s.startsWith("@ACD@INFO")) {
            handleAcdInfo(oobEvent);
        } else if (s.startsWith("@CALL_REQUEST@")) {
            handleCallRequest(s);
        }
    }

    /**
     * Answers an ACD info request by sending the session details back to the sender.
     */
    private void handleAcdInfo(DataChannelOutOfBandEvent oobEvent) {
        oobEvent.hasFlag(oobEvent.getId());
        final String uid = oobEvent.getUid();
        // Without a sender uid there is no one to address the reply to, so nothing is sent.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        final Context context = Universal.getAppContext();

        final CallContext callContext = getDelegate();
        final SessionRequest sessionRequest = new SessionRequest(context, callContext);
        // The reply reuses the "@ACD@INFO" prefix followed by the serialized session details built
        // from the app context and this step's call context.
        String text = "@ACD@INFO" + sessionRequest.serialize();
        rtcc.dataChannel().send(text.getBytes(), 0, uid);
    }

    /**
     * Joins the meeting point whose id is carried as "mpi" in the JSON after the prefix.
     */
    private void handleCallRequest(final String message) {
        try {
            // 14 is the length of "@CALL_REQUEST@", so the rest must be a JSON object; malformed
            // JSON or a missing "mpi" key lands in the catch, which logs and interrupts the step.
            JSONObject object = new JSONObject(message.substring(14));
            String mpi = object.getString("mpi");
            rtcc.meetingPoint().asAttendee(mpi).join();
        } catch (Exception e) {
            Universal.getLog().logThrowable(e);
            interruptStep();
        }
    }

    @Override
    @Subscribe
    public final void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        // Only RINGING is acted on; every status is still passed to the base class first.
        switch (event.getStatus()) {
            case RINGING:
                applyCallOptions(event.getCall());
                break;
        }
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        Universal.getLog().error(event.getMessage());
        interruptStep();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        switch (event.getType()) {
            // There is no break here: after an invite is accepted, control falls through to
            // ACCEPT, so the meeting is joined even when the uid is null.
            case INVITE:
                final String uid = event.getUid();
                if (uid != null) {
                    event.getPoint().accept(uid);
                }
            case ACCEPT:
                joinMeeting(event.getPoint());
                break;
        }
    }

    @Override
    protected final void onUnhandledAction(DataChannelAction action) {
    }

    static AbstractCallStep create(final CallContext delegate) {
        String queue = delegate.usecase.getAcdExternalParam();
        if (!TextUtils.isEmpty(queue)) {
            return new AcdRequestCallStep(delegate, queue);
        }
        // The start and end times become the ACD mask and value of the SDK request.
        long mask = delegate.params.getStartTime();
        long value = delegate.params.getEndTime();
        return new AcdRtccCallStep(delegate, mask, value);
    }
}
