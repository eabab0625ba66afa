/*
 * Pairs a call with the AudioModule.AudioRoute it reports; both are set once and never change.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;

/**
 * This class represents an audio route event.
 */
public final class AudioRouteEvent extends CallEvent {

    private final AudioModule.AudioRoute route;

    public AudioRouteEvent(Call call, AudioModule.AudioRoute route) {
        super(call);
        this.route = route;
    }

    public AudioModule.AudioRoute getRoute() {
        return route;
    }

    @Override
    public String toString() {
        // Reads the call id, so a null call fails here with NullPointerException.
        return "AudioRouteEvent{call=" + call.getCallId() + ", route=" + route + '}';
    }
}
