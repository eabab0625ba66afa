package net.midanex.sdk.event.presence;

/**
 * Result of a presence change requested with PresenceModule.setPresence.
 */
public final class PresenceSetEvent {

    private final int presence;
    private final int result;

    /**
     * @param presence the presence value reported by the engine
     * @param result the result code reported with it
     */
    public PresenceSetEvent(final int presence, final int result) {
        this.presence = presence;
        this.result = result;
    }

    @Override
    public String toString() {
        return "PresenceSetEvent{" +
            "presence=" + presence +
            ", result=" + result +
            '}';
    }
}
