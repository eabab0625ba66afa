/*
 * Reports a failure on a MeetingPoint, together with the ErrorAction that was under way and a
 * message; all three are fixed at construction.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * This class represents a Meeting Point error event.
 */
public final class ErrorEvent extends MeetingPointEvent {

    private final ErrorAction action;
    private final String message;

    public ErrorEvent(MeetingPoint point, ErrorAction action, String message) {
        super(point);
        this.action = action;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Reads the point's mpid first, so a null point throws NullPointerException before the
        // action or message are printed.
        return "ErrorEvent{" +
                "id='" + getPoint().getMpid() + '\'' +
                ", action=" + action +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Lists the operations an error can be tagged with, with UNKNOWN as the value for none of
     * them.
     */
    public enum ErrorAction { UNKNOWN, CREATE, UPDATE, HOST, JOIN, ACCEPT, DENY, CANCEL, STOP, INVITE, LOCK, LIST, DETAILS, DELETE }
}
