/*
 * Reports a MeetingPoint together with its MeetingPointState; both are fixed at construction.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * This class represents a Meeting Point status event.
 */
public final class StatusEvent extends MeetingPointEvent {

    private final MeetingPoint.MeetingPointState status;

    public StatusEvent(MeetingPoint point, MeetingPoint.MeetingPointState status) {
        super(point);
        this.status = status;
    }

    public MeetingPoint.MeetingPointState getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints the point's mpid and the status, so a null point throws NullPointerException.
        return "StatusEvent{" +
                "id='" + getPoint().getMpid() + '\'' +
                ", status=" + status +
                '}';
    }
}
