/*
 * Requests an agent through the SDK's ACD module with a mask and value, and refreshes the
 * notification on queue and ready events. While no call exists, a lost network or registration
 * sets a pending flag. A later CONNECTED or REGISTERED event re-runs onCallReady, which sets
 * presence and requests again, but only once connection and registration are both back.
 * Interrupting cancels the ACD request before the base interruption.
 */
package com.lanmezo.universal.scenario.steps;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class AcdRtccCallStep extends AbstractCallStep {

    private static final String TAG = "AcdRtccCallStep";

    private final long mask;
    private final long value;
    /**
     * Set by NETWORK_LOST or NOT_REGISTERED, and cleared only after a successful re-run.
     */
    private boolean pendingRegistration;

    AcdRtccCallStep(final CallContext delegate, final long flags, long value) {
        super(delegate);
        this.mask = flags;
        this.value = value;
    }

    @Override
    protected void onCallReady() {
        super.onCallReady();
        // A false return from the ACD request interrupts the step, which also cancels the ACD
        // request.
        if (!rtcc.acd().request(mask, value)) {
            Universal.getLog().error("AcdRtccCallStep request error: mask:" + mask + " value:" + value);
            interruptStep();
        }
    }

    @Subscribe
    public final void onAcdQueueEvent(final AcdQueueEvent event) {
        Log.d(TAG, "onAcdQueueEvent() called with: event = [" + event + "]");
        requestNotificationUpdate();
    }

    @Subscribe
    public final void onAcdReadyEvent(final AcdReadyEvent event) {
        Log.d(TAG, "onAcdReadyEvent() called with: event = [" + event + "]");
        requestNotificationUpdate();
    }

    @Override
    @Subscribe
    public void onRegistrationEvent(RegistrationEvent event) {
        super.onRegistrationEvent(event);
        // Once a call exists, registration changes no longer trigger a new request.
        if (rtcc.call().getCall() != null) {
            return;
        }
        switch (event.getStatus()) {
            case REGISTERED:
                // Both event handlers funnel here, and either may arrive first, so the method
                // checks both conditions itself.
                executeIfRegistered();
            break;
            case NOT_REGISTERED:
                pendingRegistration = true;
                break;
        }
    }

    @Override
    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        super.onRtccStatus(status);
        if (rtcc.call().getCall() != null) {
            return;
        }
        switch (status) {
            case CONNECTED:
                executeIfRegistered();
                break;
            case NETWORK_LOST:
                pendingRegistration = true;
                break;
        }
    }

    /**
     * Re-sends the ACD request once the connection and registration are back after a loss.
     */
    private void executeIfRegistered() {
        final User user = rtcc.user();
        if (!pendingRegistration) {
            return;
        }
        if (rtcc.status() == Rtcc.Status.CONNECTED
                    && user != null
                    && user.getStatus() == User.RegistrationStatus.REGISTERED) {
            // The flag is cleared only when both checks pass. For example, REGISTERED arriving
            // while still disconnected keeps it set, and the later CONNECTED event performs the
            // request.
            onCallReady();
            pendingRegistration = false;
        }
    }

    @Override
    protected void interruptStep() {
        rtcc.acd().cancel();
        super.interruptStep();
    }

    @Override
    protected void onBind(Scenario scenario) {
        super.onBind(scenario);
    }

}
