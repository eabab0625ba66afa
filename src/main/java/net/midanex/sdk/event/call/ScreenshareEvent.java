/*
 * Carries a call and two screenshare flags, one for sending and one for receiving; all three are
 * set once at construction.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents a screenshare event.
 */
public final class ScreenshareEvent extends CallEvent {

    private final boolean isSending;
    private final boolean isReceiving;

    public ScreenshareEvent(Call call, boolean isSending, boolean isReceiving) {
        super(call);
        this.isSending = isSending;
        this.isReceiving = isReceiving;
    }

    public boolean isSending() {
        return isSending;
    }

    @Override
    public String toString() {
        // Both flags are printed, and the call is shown only by its id.
        return "ScreenshareEvent{call=" + call.getCallId() + ", isSending=" + isSending + ", isReceiving=" + isReceiving + '}';
    }
}
