package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * This class represents a Meeting Point abstract event.
 */
public abstract class MeetingPointEvent {

    private final MeetingPoint point;

    /**
     * No null check; subclasses' toString relies on a non-null point.
     */
    public MeetingPointEvent(MeetingPoint point) {
        this.point = point;
    }

    public MeetingPoint getPoint() {
        return point;
    }
}
