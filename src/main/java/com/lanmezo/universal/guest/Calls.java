package com.lanmezo.universal.guest;

import com.lanmezo.universal.m.CallContext;

import e.b.a.g_2;

/**
 * Wire model for a calls resource in a JSON:API document; type is always "calls".
 */
public class Calls {
    public enum State {
        @g_2(name = "connected")
        CONNECTED,
    }

    public enum Action {
        @g_2(name = "wait")
        WAIT,
        @g_2(name = "call")
        CALL;
    }

    static class Attributes {
        @g_2(name = "uid")
        String uid;
        @g_2(name = "state")
        State state;
        @g_2(name = "pincode")
        String pincode;
        @g_2(name = "suffix")
        String suffix;
        @g_2(name = "next-action")
        Action nextAction;
    }

    @g_2(name = "id")
    String id;

    @g_2(name = "type")
    final String type = "calls";

    @g_2(name = "attributes")
    final Attributes attributes;

    private Calls(Attributes attributes) {
        this.attributes = attributes;
    }
    /**
     * Only state, pincode and suffix are set on the way out: pincode carries the queue name and
     * suffix the call title. nextAction is read back from the reply.
     */
    static Calls create(CallContext context) {
        Attributes attributes = new Attributes();
        attributes.state = State.CONNECTED;
        attributes.pincode = context.params.getQueueName();
        attributes.suffix = context.params.getCallTitle();
        return new Calls(attributes);
    }

    Action getAction() {
        return attributes.nextAction;
    }
}
