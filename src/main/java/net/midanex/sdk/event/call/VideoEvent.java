/*
 * Carries a call and two video flags, one for sending and one for receiving; all three are set
 * once at construction.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents a video event.
 */
public final class VideoEvent extends CallEvent {

    private final boolean isSending;
    private final boolean isReceiving;

    public VideoEvent(Call call, boolean isSending, boolean isReceiving) {
        super(call);
        this.isSending = isSending;
        this.isReceiving = isReceiving;
    }

    public boolean isSending() {
        return isSending;
    }

    @Override
    public String toString() {
        // Prints both flags, and shows the call only by its id.
        return "VideoEvent{call=" + call.getCallId() + ", isSending=" + isSending + ", isReceiving=" + isReceiving + '}';
    }
}
