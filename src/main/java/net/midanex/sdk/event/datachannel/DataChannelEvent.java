package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * This class represents an abstract Data Channel event.
 */
public abstract class DataChannelEvent {

    /**
     * Private, so subclasses reach the session only through getSession.
     */
    private final DataChannel session;

    /**
     * No null check here.
     */
    public DataChannelEvent(DataChannel session) {
        this.session = session;
    }

    public DataChannel getSession() {
        return session;
    }
}
