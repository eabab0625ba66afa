/*
 * Pairs a call with the VideoModule.VideoProfile it reports; neither value changes after
 * construction.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

/**
 * This class represents a video profile event.
 */
public final class VideoProfileEvent extends CallEvent {

    private final VideoModule.VideoProfile profile;

    public VideoProfileEvent(Call call, VideoModule.VideoProfile profile) {
        super(call);
        this.profile = profile;
    }

    public VideoModule.VideoProfile getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        // Prints the call id and the profile, so a null call throws NullPointerException.
        return "VideoProfileEvent{call=" + call.getCallId() + ", profile=" + profile + '}';
    }
}
