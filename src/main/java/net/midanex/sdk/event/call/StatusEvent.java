/*
 * Reports a Call.CallStatus for a call; both the call and the status are fixed at construction.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents a status event.
 */
public final class StatusEvent extends CallEvent {

    private final Call.CallStatus status;

    public StatusEvent(Call call, Call.CallStatus status) {
        super(call);
        this.status = status;
    }

    public Call.CallStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // A null call throws NullPointerException here, since its id is read.
        return "StatusEvent{call=" + call.getCallId() + ", status=" + status + '}';
    }
}
