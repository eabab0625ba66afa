/*
 * Reports the MeetingPointAccessMode of a MeetingPoint, both fixed at construction.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * This class represents a Meeting Point lock event.
 */
public final class LockEvent extends MeetingPointEvent {

    private final MeetingPoint.MeetingPointAccessMode lock;

    public LockEvent(MeetingPoint point, MeetingPoint.MeetingPointAccessMode lock) {
        super(point);
        this.lock = lock;
    }

    @Override
    public String toString() {
        // The point is shown by its mpid, so a null point throws NullPointerException.
        return "LockEvent{" +
                "id='" + getPoint().getMpid() + '\'' +
                ", lock=" + lock +
                '}';
    }
}
