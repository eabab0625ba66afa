/*
 * Joins, as an attendee, the meeting point named by the params' subject once the call is ready,
 * and joins the meeting when the point reports ACCEPT. Any meeting point error logs and interrupts
 * the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class AttendeeCallStep extends CallStep {

    private final String guestId;

    private AttendeeCallStep(CallContext delegate, final String guestId) {
        super(delegate);
        this.guestId = guestId;
    }

    /**
     * Returns null when the params have no subject, so callers must check before using the step.
     */
    static AttendeeCallStep create(final CallContext context) {
        final String guestId = context.params.getSubject();
        if (guestId == null) {
            return null;
        }
        return new AttendeeCallStep(context, guestId);
    }

    @Override
    protected void onCallReady() {
        Log.d("AttendeeCallStep", "execute() called");
        rtcc.meetingPoint().asAttendee(guestId).join();
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        Universal.getLog().error("onMeetingPointErrorEvent");
        interruptStep();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        // Only ACCEPT is handled; unlike the ACD steps, invites are not accepted here.
        switch (event.getType()) {
            case ACCEPT:
                joinMeeting(event.getPoint());
                break;
        }
    }
}
