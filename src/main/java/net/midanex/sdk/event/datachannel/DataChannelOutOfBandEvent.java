package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * This class represents a Data Channel out-of-band event.
 */
public final class DataChannelOutOfBandEvent extends DataChannelEvent {

    private final int id;
    private final String uid;
    private final byte[] payload;

    public DataChannelOutOfBandEvent(DataChannel session, int id, String uid, byte[] payload) {
        super(session);
        this.id = id;
        this.uid = uid;
        // The payload array is stored and returned without a copy.
        this.payload = payload;
    }

    /**
     * Passes this event's uid and id with the flag to the session's ack; a null session throws
     * NullPointerException.
     */
    public final boolean hasFlag(int flag) {
        return getSession().ack(uid, id, flag);
    }

    public int getId() {
        return id;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // Prints only the payload length, with -1 for a null payload, never the bytes.
        return "DataChannelOutOfBandEvent{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", payload=" + (payload == null ? -1 : payload.length) +
                '}';
    }
}
