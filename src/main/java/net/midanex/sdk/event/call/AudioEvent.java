/*
 * Carries a call with two mute flags set once at construction, one for the recorder and one for
 * the player, while the call itself lives in the CallEvent base.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This class represents an audio event.
 */
public final class AudioEvent extends CallEvent {

    private final boolean isRecorderMuted;
    private final boolean isPlayerMuted;

    public AudioEvent(Call call, boolean isRecorderMuted, boolean isPlayerMuted) {
        super(call);
        this.isRecorderMuted = isRecorderMuted;
        this.isPlayerMuted = isPlayerMuted;
    }

    public boolean isRecorderMuted() {
        return isRecorderMuted;
    }

    @Override
    public String toString() {
        // The call is printed only by its id, so a null call throws NullPointerException here
        // rather than when the event is built.
        return "AudioEvent{call=" + call.getCallId() + ", isRecorderMuted=" + isRecorderMuted + ", isPlayerMuted=" + isPlayerMuted + '}';
    }
}
