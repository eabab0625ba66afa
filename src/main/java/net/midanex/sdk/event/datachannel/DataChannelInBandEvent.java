/*
 * Carries a raw byte payload received on a DataChannel session.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * This class represents a Data Channel in-band event.
 */
public final class DataChannelInBandEvent extends DataChannelEvent {

    private final byte[] payload;

    public DataChannelInBandEvent(DataChannel session, byte[] payload) {
        super(session);
        // Stores the reference as given, without a copy, so the caller's later writes to the array
        // show through getPayload.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "DataChannelInBandEvent{" +
                "payload=" + (payload == null ? -1 : payload.length) +
                '}';
    }
}
