/*
 * JSON:API resource of type "calls", used both to ask the server for a call and to read its reply.
 * create fills the outgoing attributes from the call context, and getAction reads back the
 * next-action value the server returned.
 */
package com.lanmezo.universal.guest;

import com.lanmezo.universal.m.CallContext;

import com.squareup.moshi.Json;

public class Calls {
    public enum State {
        @Json(name = "connected")
        CONNECTED,
    }

    public enum Action {
        @Json(name = "wait")
        WAIT,
        @Json(name = "call")
        CALL;
    }

    static class Attributes {
        @Json(name = "uid")
        String uid;
        @Json(name = "state")
        State state;
        @Json(name = "pincode")
        String pincode;
        @Json(name = "suffix")
        String suffix;
        /**
         * Never set by create; it is filled only when a server reply is decoded, and it stays null
         * if the reply has no next-action.
         */
        @Json(name = "next-action")
        Action nextAction;
    }

    @Json(name = "id")
    String id;

    @Json(name = "type")
    final String type = "calls";

    @Json(name = "attributes")
    final Attributes attributes;

    private Calls(Attributes attributes) {
        this.attributes = attributes;
    }
    /**
     * Leaves id, uid and nextAction null; the state is always CONNECTED and the queue name and
     * call title are carried as pincode and suffix.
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
