/*
 * Runs a guest call aimed straight at one agent. When the call layer is ready, it sends
 * "@DIRECT_REQUEST@" followed by the serialized session request over the data channel to the
 * target. It then reacts to the peer's out-of-band reply: a decline payload interrupts the step,
 * while an accept payload or any other payload leaves it running. Call options are applied once
 * the call starts ringing.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.SessionRequest;

import java.util.Arrays;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * When a guest calls an agent directly
 */
public class DirectCallStep extends CallStep {

    /**
     * The markers are encoded with the platform default charset and compared byte for byte with
     * incoming payloads.
     */
    private static final byte[] directAcceptBytes = "@DIRECT_ACCEPT@".getBytes();
    private static final byte[] directDeclineBytes = "@DIRECT_DECLINE@".getBytes();
    private final String target;

    private DirectCallStep(CallContext session, String target) {
        super(session);
        this.target = target;
    }

    public static DirectCallStep create(CallContext session) {
        // The target is the label, or the room name when the label is empty. When both are empty,
        // no step is built and null comes back, which makes RtccConnectStep interrupt instead of
        // succeeding.
        String target = session.params.getLabel();
        if (TextUtils.isEmpty(target)) {
            target = session.params.getRoomName();
        }
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        return new DirectCallStep(session, target);
    }

    @Override
    protected void onCallReady() {
        Log.d("DirectCallStep", "execute() called");
        sendDataChannelMessage(target, "@DIRECT_REQUEST@" + new SessionRequest(Universal.getAppContext(), getDelegate()).serialize());
    }

    // ------------------------------------------------
    // ---- UNIVERSAL EVENTS
    // ------------------------------------------------

    @Override
    protected void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
        // The superclass handler runs first for every payload, whichever marker, if any, it
        // matches.
        super.onUnhandledOutOfBand(event);

        byte[] payload = event.getPayload();
        if (Arrays.equals(payload, directAcceptBytes)) {
            // Accepted: nothing to do here
        } else if (Arrays.equals(payload, directDeclineBytes)) {
            Universal.getLog().info("Remote user declined direct call");
            interruptStep();
        }
    }

    // ------------------------------------------------
    // ---- RTCC EVENTS
    // ------------------------------------------------

    @Subscribe
    @Override
    public void onCallStatusEvent(StatusEvent statusEvent) {
        super.onCallStatusEvent(statusEvent);
        switch (statusEvent.getStatus()) {
            case RINGING:
                applyCallOptions(statusEvent.getCall());
                break;
        }
    }

}
