/*
 * Base class for one unit of work in a Scenario, with state IDLE, ACTIVE, SUCCESS or FAILURE.
 * Scenario calls bind() on the queue head, which runs onBind, marks the step ACTIVE and calls
 * onRun. The subclass later calls succeed(), fail() or failWithSteps(), and finish() records the
 * result, calls onFinish and hands any next steps back to the scenario. Each state change is
 * posted as a StateEvent, which ScenarioService uses to refresh its notification. Subclasses reach
 * ScenarioService through bindService() and unbindService() and receive onServiceConnected and
 * onUnbound.
 */
package com.lanmezo.universal.scenario;

import android.widget.Toast;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.AppUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Logger;

public abstract class Step {
    public interface DataProvider {
        CallContext getDelegate();
    }

    private static final Logger LOG = Logger.getLogger("Step");

    public enum StepState {IDLE, ACTIVE, SUCCESS, FAILURE}

    private final String description;

    private StepState state;

    private Scenario scenario;

    protected abstract void onRun();

    protected abstract void onFinish();

    protected abstract void onBind(Scenario scenario);

    public void onUnbound() {
    }

    public void onServiceConnected(final ScenarioService service) {
    }

    public Step() {
        // Class name plus hex hash, used only to tag log lines.
        this.description = getClass().getName() + "@" + Integer.toHexString(hashCode());

        this.state = StepState.IDLE;
    }

    private void finish(final boolean success, final Step... allSteps) {
        // Only an ACTIVE step can finish, so a second succeed or fail, or an interrupt after
        // completion, is ignored.
        if (state != StepState.ACTIVE) {
            return;
        }
        setState(success ? StepState.SUCCESS : StepState.FAILURE);

        LOG.debugFormat("onUnbind(%s)", description);
        onFinish();

        if (scenario != null) {
            // Even with no next steps this schedules a pass, which removes this finished step and
            // either binds the next queued step or ends the scenario.
            scenario.enqueue(allSteps);
        }
    }

    protected void showLoadingScreen() {
        UniversalLoadingActivity.start(Universal.getAppContext());
    }

    private void setState(final StepState state) {
        LOG.debugFormat("state(%s, %s)", description, state);
        this.state = state;
        Rtcc.instance().bus().post(new StateEvent(state));
    }

    public StepState getState() {
        return state;
    }

    protected final void succeed(final Step... allSteps) {
        String description = this.description;
        LOG.debugFormat("success(%s)", description);
        finish(true, allSteps);
    }

    protected void handleError(Rtcc.Error error) {
        // Only these three errors show a long toast; any other value is ignored.
        switch (error) {
            case NETWORK_LOST:
                AppUtils.showToast(Universal.getAppContext(), Toast.LENGTH_LONG, ResourceIds.universal_connection_error_unavailable);
                break;
            case NETWORK_ERROR:
                AppUtils.showFormattedToast(Universal.getAppContext(), Toast.LENGTH_LONG, ResourceIds.universal_connection_error_network, 0);
                break;
            case BAD_CREDENTIALS:
                AppUtils.showFormattedToast(Universal.getAppContext(), Toast.LENGTH_LONG, ResourceIds.universal_connection_error_authentication, 0);
                break;
            default:
                break;
        }
    }

    protected final void unbindService() {
        LOG.debugFormat("unbindService(%s)", description);

        if (scenario == null) {
            return;
        }

        // When not connected, onUnbound is called directly so subclasses get the same callback as
        // after a real unbind.
        if (scenario.service == null) {
            onUnbound();
            return;
        }

        scenario.unbindFromService();
    }

    protected final void requestNotificationUpdate() {
        if (scenario != null) {
            ScenarioService service = scenario.service;
            if (service != null) {
                service.updateNotification();
            }
        }
    }

    void interrupt() {
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        LOG.debugFormat("interrupt(%s)", description);
        interruptStep();
    }

    /**
     * Subclasses may override this to stop their own work; the default releases the service
     * binding and fails without follow-up steps.
     */
    protected void interruptStep() {
        if (isBound()) {
            this.unbindService();
        }

        finish(false);
    }

    /**
     * package scope to allow usage by Scenario
     */
    void resume() {
        if (!isState(StepState.ACTIVE)) {
            return;
        }

        LOG.debugFormat("resume(%s)", description);

        // Resuming only brings back the loading screen; the step's work continues untouched.
        showLoadingScreen();
    }

    /*
    * a Step can be in only one Scenario at a time
    */
    void bind(final Scenario scenario) {
        // A step that is already running or finished ignores bind, so each instance runs once.
        if (state != StepState.IDLE) {
            return;
        }
        this.scenario = scenario;


        LOG.debugFormat("onBind(%s)", description);
        // onBind runs before the state turns ACTIVE and onRun after, so onRun may call succeed or
        // fail at once.
        onBind(scenario);

        setState(StepState.ACTIVE);

        LOG.debugFormat("run(%s)", description);
        onRun();
    }

    protected final void bindService() {
        ScenarioService service;

        LOG.debugFormat("bindService(%s)", description);

        if (scenario == null) {
            return;
        }

        service = scenario.service;
        // When already connected the callback comes at once; otherwise it arrives later through
        // Scenario's ServiceConnection, and only if the step is still ACTIVE.
        if (service != null) {
            onServiceConnected(service);
            return;
        }
        scenario.bindToService();
    }

    public boolean isState(final StepState state) {
        return this.state == state;
    }

    protected final boolean isBound() {
        if (scenario == null) {
            return false;
        }
        return scenario.service != null;
    }

    protected final void fail(final String reason) {
        LOG.error(reason);
        LOG.errorFormat("failure(%s)", description);
        finish(false);
    }

    protected final void failWithSteps(final Step... nextSteps) {
        LOG.errorFormat("failure(%s)", description);
        finish(false, nextSteps);
    }

    public final class StateEvent {
        private StateEvent(final StepState state) {
        }
    }

    protected boolean checkNetwork() {
        if (!AppUtils.isNetworkConnected(Universal.getAppContext())) {
            // Being offline is reported as NETWORK_ERROR, so the user sees the network toast and
            // the caller gets false.
            handleError(Rtcc.Error.NETWORK_ERROR);
            return false;
        }

        return true;
    }
}
