package com.lanmezo.universal.event;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.CallEvent;

/**
 * Reports the durations and the end reason of a call.
 */
public class CallReportEvent extends CallEvent {

    public CallReportEvent(Call call) {
        super(call);
    }

    /**
     * The duration during which we were in an 'active' state with the agent.
     *
     * @return the amount of time the call was in an active state when it ended.
     */
    public long getActiveDuration() {
        // The getters read the Call each time they run, so the values reflect its state when
        // queried, not when the event was created.
        return call.getActiveDuration();
    }

    /**
     * The duration of the call.
     *
     * @return the amount of time the call lasted.
     */
    public long getDuration() {
        return call.getDuration();
    }

    /**
     * The reason why the call failed or was closed.
     *
     * @return the reason the call ended.
     */
    public Call.EndReason getResult() {
        return call.getEndReason();
    }

    @Override
    public String toString() {
        // Only the call id is printed, not the whole Call.
        return "CallReportEvent{" +
                "call=" + call.getCallId() +
                ", duration=" + getDuration() +
                ", activeDuration=" + getActiveDuration() +
                ", result=" + getResult() +
                '}';
    }
}
