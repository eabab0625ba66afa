/*
 * Describes a request on a MeetingPoint, made up of its RequestType and the uid and display name
 * it concerns, all fixed at construction.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * This class represents a Meeting Point request event.
 */
public final class RequestEvent extends MeetingPointEvent {

    private final RequestType type;
    private final String uid;
    private final String displayName;

    public RequestEvent(MeetingPoint point, RequestType type, String uid, String displayName) {
        super(point);
        this.type = type;
        this.uid = uid;
        this.displayName = displayName;
    }

    public RequestType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // The point is printed by its mpid, which throws NullPointerException if the point is
        // null; the uid and displayName strings are printed quoted, so a null one appears as
        // 'null'.
        return "RequestEvent{" +
                "id='" + getPoint().getMpid() + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", displayName='" + displayName + '\'' +
                '}';
    }

    /**
     * Lists the five kinds of request this event can carry.
     */
    public enum RequestType { ACCEPT, DENY, CANCEL, JOIN, INVITE }
}
