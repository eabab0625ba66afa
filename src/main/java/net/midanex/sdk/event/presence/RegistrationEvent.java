package net.midanex.sdk.event.presence;

import net.midanex.sdk.User;

/**
 * Contains registration status change event details.
 */
public final class RegistrationEvent {

    /**
     * Kept only for toString; this class has no getter for it.
     */
    private final User.RegistrationStatus status;
    private final int rosterLength;

    /**
     * Registration status changed.
     *
     * @param status new registration status
     * @param rosterLength roster size
     */
    public RegistrationEvent(final User.RegistrationStatus status, final int rosterLength) {
        this.status = status;
        this.rosterLength = rosterLength;
    }

    /**
     * @return new registration status
     */
    public User.RegistrationStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // String concatenation prints a null status as "null" and does not throw.
        return "RegistrationEvent{" +
                "status=" + status +
                ", rosterLength=" + rosterLength +
                '}';
    }
}
