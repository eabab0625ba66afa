/*
 * Builds a call step in which this side either hosts a meeting point or dials a pincode taken from
 * the guest-ready message. The factory returns null whenever an input is missing, so callers must
 * check for null before using the step. Once the call is ready, a usecase bar selects hosting by
 * mpid; otherwise the guest uid is dialed as the pincode. The event-bus handlers then drive the
 * hosted point: status changes lead to listing requests, JOIN requests are accepted and joined,
 * and host errors interrupt the step. When the call ends, the code can be deleted automatically,
 * depending on the usecase.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.CodeCallbacks;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.fcm.messages.GuestReady;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public class HostPincodeCallStep extends CallStep {

    /**
     * Code from the call parameters; its mpid is used for hosting, and the same object is passed
     * to deleteCode when the call ends.
     */
    private final Code code;
    /**
     * Guest uid from the GuestReady message, used as the number to dial when there is no usecase
     * bar; create never passes an empty value.
     */
    private final String pincode;

    private HostPincodeCallStep(CallContext delegate, Code code, String pincode) {
        super(delegate);
        this.code = code;
        this.pincode = pincode;
    }

    /**
     * Each missing input yields null instead of an exception. The code is checked first because
     * the mpid check below dereferences it.
     */
    public static HostPincodeCallStep create(CallContext delegate) {
        Code code = delegate.params.getCode();
        if (code == null) {
            return null;
        }
        GuestReady guestReady = delegate.params.getGuestReady();
        if (guestReady == null) {
            return null;
        }
        // An mpid is required only with a usecase bar, since only that branch of onCallReady hosts
        // by mpid; without a bar an empty mpid is accepted.
        if (delegate.hasUsecaseBar() && TextUtils.isEmpty(code.getMpi())) {
            Universal.getLog().error("[mpid] must not be null to call on MVS");
            return null;
        }
        String pincode = guestReady.getGuestUid();
        if (TextUtils.isEmpty(pincode)) {
            return null;
        }
        return new HostPincodeCallStep(delegate, code, pincode);
    }

    @Override
    protected Call.CallParameters buildCallOptions() {
        final Call.CallParameters callOptions = super.buildCallOptions();
        // Keeps every option built by the superclass and changes only the uid type.
        callOptions.setUidType(1);
        return callOptions;
    }

    @Override
    protected void onCallReady() {
        Log.d("HostPincodeCallStep", "execute() called");
        // With a usecase bar the meeting point is hosted by its mpid, otherwise the pincode is dialed.
        if (getDelegate().hasUsecaseBar()) {
            final String mpid = code.getMpi();
            rtcc
                    .meetingPoint()
                    .asHost(mpid)
                    .host();
        } else {
            dial(pincode);
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    @Override
    public void onCallStatusEvent(StatusEvent statusEvent) {
        // Base-class status handling runs before the code deletion below.
        super.onCallStatusEvent(statusEvent);
        switch (statusEvent.getStatus()) {
            case ENDED:
                // Deletion happens only when the usecase enables it; both callbacks are empty, so
                // the outcome of the request, including a failure, is ignored here.
                if (getDelegate().usecase.isPincodeDeletedAuto()) {
                    Universal.getAgentManager().deleteCode(code, new CodeCallbacks() {
                        @Override
                        public void onCodeRequest(CodeRequest request) {
                        }

                        @Override
                        public void onCodeResult(CodeResult result) {
                        }
                    });
                }
                break;
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        // Events for points not hosted by this side are dropped; the request and status handlers
        // below apply the same filter.
        if (!event.getPoint().isHost()) {
            return;
        }
        Universal.getLog().error(event.getMessage());
        // An error on a hosted point is logged and then ends the step through interruptStep.
        interruptStep();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.getPoint().isHost()) {
            return;
        }
        Universal.getLog().debug(event.toString());

        // A JOIN request without a uid is ignored, as is every other request type.
        final String uid = event.getUid();

        switch (event.getType()) {
            case JOIN:
                if (uid != null) {
                    // The requester's uid is accepted on the point first, and then the same point
                    // is joined.
                    event.getPoint().accept(uid);
                    joinMeeting(event.getPoint());
                }
                break;
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onMeetingPointStatusEvent(net.midanex.sdk.event.meetingpoint.StatusEvent event) {
        // Only a point this side hosts is handled. As soon as it reports HOSTED, the engine is asked
        // to list the pending join requests again; other statuses are left alone.
        if (!event.getPoint().isHost()) {
            return;
        }
        switch (event.getStatus()) {
            case HOSTED:
                event.getPoint().list();
                break;
        }
    }
}
