/*
 * Records a call together with its list of participants, taken as a snapshot of the array passed
 * in.
 */
package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * This class represents a participants list event.
 */
public final class ParticipantsEvent extends CallEvent {

    private final Participant[] participants;

    public ParticipantsEvent(Call call, Participant[] participants) {
        super(call);
        // Copies the input so that the caller's array stays separate from this event; a null array
        // throws NullPointerException.
        this.participants = Arrays.copyOf(participants, participants.length);
    }

    public Participant[] getParticipants() {
        // Returns the array held by this event itself rather than a further copy.
        return participants;
    }

    @Override
    public String toString() {
        return "ParticipantsEvent{call=" + call.getCallId() + ", participants=" + Arrays.toString(participants) + '}';
    }
}
