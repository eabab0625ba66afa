package net.midanex.sdk.event.presence;

/**
 * Contains details of a presence update.
 */
public final class PresenceUpdateEvent {

    private final String uid;
    private final int value;

    /**
     * Presence update of a user.
     *
     * @param uid user id
     * @param value new presence value
     */
    public PresenceUpdateEvent(final String uid, final int value) {
        this.uid = uid;
        this.value = value;
    }

    //region User API

    @Override
    public String toString() {
        // The uid is quoted, so an empty id shows as uid='' and stays visible.
        return "PresenceUpdateEvent{" +
            "uid='" + uid + '\'' +
            ", value=" + value +
            '}';
    }

    //endregion

}
