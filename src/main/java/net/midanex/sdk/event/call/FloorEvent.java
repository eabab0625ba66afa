/*
 * Records a call together with a snapshot of the participants named in a floor change.
 */
package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * This class represents a floor event.
 */
public final class FloorEvent extends CallEvent {

    private final Participant[] participants;

    public FloorEvent(Call call, Participant[] participants) {
        super(call);
        // Copies the array so later writes to the caller's array leave this event unchanged; a
        // null array throws NullPointerException because its length is read.
        this.participants = Arrays.copyOf(participants, participants.length);
    }

    @Override
    public String toString() {
        return "FloorEvent{call=" + call.getCallId() + ", participants=" + Arrays.toString(participants) + '}';
    }
}
