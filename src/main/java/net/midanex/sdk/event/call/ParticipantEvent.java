/*
 * Holds one Participant alongside the call it belongs to, both fixed at construction.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * This class represents a participant event.
 */
public final class ParticipantEvent extends CallEvent {

    private final Participant participant;

    public ParticipantEvent(Call call, Participant participant) {
        super(call);
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }

    @Override
    public String toString() {
        // The participant is printed through its own toString, but the call is printed only by its
        // id.
        return "ParticipantEvent{call=" + call.getCallId() + ", participant=" + participant + '}';
    }
}
