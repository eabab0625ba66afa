package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents an abstract call event.
 */
public abstract class CallEvent {

    /**
     * Protected so subclasses can read the call directly in toString.
     */
    protected final Call call;

    /**
     * No null check here.
     */
    public CallEvent(Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }
}
