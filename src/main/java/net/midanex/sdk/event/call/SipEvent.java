/*
 * Ties a call to a SIP id string, and toString prints that id in quotes.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents a SIP event.
 */
public class
SipEvent extends CallEvent {

    private final String sipId;

    public SipEvent(Call call, String sipId) {
        super(call);
        this.sipId = sipId;
    }

    @Override
    public String toString() {
        return "SipEvent{call=" + call.getCallId() + ", sipId='" + sipId + '\'' + '}';
    }
}
