/*
 * Holds an id, a flag and a uid for a DataChannel session, all fixed at construction; the session
 * itself is kept by the DataChannelEvent base.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * This class represents a Data Channel ack event.
 */
public final class DataChannelAckEvent extends DataChannelEvent {

    private final int id;
    private final int flag;
    private final String uid;

    public DataChannelAckEvent(DataChannel session, int id, int flag, String uid) {
        super(session);
        this.id = id;
        this.flag = flag;
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Prints the fields in the order id, uid, flag, and leaves out the session.
        return "DataChannelAckEvent{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", flag=" + flag +
                '}';
    }
}
