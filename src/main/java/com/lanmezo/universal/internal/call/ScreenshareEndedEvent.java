package com.lanmezo.universal.internal.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.CallEvent;

/**
 * Posted when a share that had stopped the local video ends, so the video can be restarted.
 */
public class ScreenshareEndedEvent extends CallEvent {

    public ScreenshareEndedEvent(Call call) {
        super(call);
    }

    @Override
    public String toString() {
        return "ScreenshareEndedEvent{call=" + call.getCallId() + '}';
    }
}
