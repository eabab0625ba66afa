/*
 * Reports whether recording is on for a call, as a single flag fixed at construction.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents a recording event.
 */
public final class RecordingEvent extends CallEvent {

    private final boolean isRecording;

    public RecordingEvent(Call call, boolean isRecording) {
        super(call);
        this.isRecording = isRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public String toString() {
        // A null call throws NullPointerException here, because the call id is read.
        return "RecordingEvent{call=" + call.getCallId() + ", isRecording=" + isRecording + '}';
    }
}
