package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * This class represents a Meeting Point update event.
 */
public final class UpdateEvent extends MeetingPointEvent {

    public UpdateEvent(MeetingPoint point) {
        super(point);
    }

    @Override
    public String toString() {
        // Prints only the point's id, since this event carries no other data; a null point throws.
        return "UpdateEvent{" +
                "id='" + getPoint().getMpid() + '\'' +
                '}';
    }
}
