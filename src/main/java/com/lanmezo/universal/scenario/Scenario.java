/*
 * Runs a queue of Step objects one at a time on the main thread and tracks the scenario's IDLE,
 * ACTIVE or ENDED status. start() marks it ACTIVE and schedules runSteps(), which binds the head
 * step while that step is IDLE. When the step finishes it calls enqueue() with any follow-up
 * steps; runSteps() appends them, drops the finished head and schedules another pass, and an empty
 * queue ends the scenario. Each status change is posted on the SDK bus as a StatusEvent. The
 * scenario also owns the binding to ScenarioService, which steps reach through the package-level
 * service field, bindToService() and unbindFromService().
 */
package com.lanmezo.universal.scenario;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Logger;

public class Scenario {
    private static final Logger LOG = Logger.getLogger("Scenario");

    public enum Status {
        IDLE, ACTIVE, ENDED;

        private Status() {
        }
    }

    /**
     * The head of the queue is the current step; it stays there while ACTIVE and is removed only
     * by runSteps() once it reports SUCCESS or FAILURE.
     */
    private final Queue<Step> steps;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; null means not connected,
     * which Step checks to decide whether to call back at once or wait for the connection.
     */
    ScenarioService service;

    private Status status;

    /**
     * Posts every queued pass and interrupt to the main looper, so queue changes and step
     * callbacks run on one thread in post order, even when enqueue() is called from another
     * thread.
     */
    private final Executor mainExecutor = new Executor() {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static boolean enabled = false;

    private Scenario(final Step step) {
        this.status = Status.IDLE;
        steps = new LinkedList<>();

        steps.add(step);
    }

    /**
     * An ACTIVE step is asked to interrupt itself, and the pass its finish enqueues then removes
     * it; an IDLE scenario, an empty queue or a head that is not ACTIVE ends the scenario at once,
     * and an ENDED scenario is left as it is.
     */
    private void handleInterrupt() {
        switch (status) {
            case IDLE:
                setStatus(Status.ENDED);
                break;
            case ACTIVE:
                final Step step = getCurrentStep();
                if (step == null) {
                    setStatus(Status.ENDED);
                    break;
                }
                switch (step.getState()) {
                    case ACTIVE:
                        step.interrupt();
                        break;
                    case IDLE:
                    case FAILURE:
                    case SUCCESS:
                        setStatus(Status.ENDED);
                        break;
                }
                break;
        }
    }


    private void runSteps(final Step... allSteps) {
        final Step step;

        // Follow-up steps are appended even when the scenario is not ACTIVE, so they wait in the
        // queue.
        if (allSteps != null && allSteps.length != 0) {
            steps.addAll(Arrays.asList(allSteps));
        }

        if (status != Status.ACTIVE) {
            return;
        }

        step = getCurrentStep();

        if (step == null) {
            setStatus(Status.ENDED);
            return;
        }
        // An ACTIVE head is left alone here; the pass that follows its finish moves the queue on.
        // Example: head A calls succeed(B), the queue becomes [A, B], A is SUCCESS and is polled,
        // and the next pass finds B IDLE and binds it.
        switch (step.getState()) {
            case IDLE:
                step.bind(this);
                break;
            case FAILURE:
            case SUCCESS:
                steps.poll();
                enqueue();
                break;
        }

    }

    private void setStatus(final Status status) {
        LOG.debugFormat("status(%s)", status);
        this.status = status;

        /** post status event */
        Rtcc.instance().bus().post(new StatusEvent(status));

        // Ending while still bound would leave the service connection open, so it is released
        // here.
        if (status == Status.ENDED && service != null) {
            LOG.error("Service is still bound but scenario is now ended... Forgot to call #unbind() ?");
            unbindFromService();
        }
    }

    public static Scenario create(final Step step) {
        return new Scenario(step);
    }

    /**
     * If already connected, the current ACTIVE step is told immediately instead of binding again;
     * otherwise BIND_AUTO_CREATE creates the service if needed and the result arrives through
     * serviceConnection.
     */
    void bindToService() {
        if (service != null) {
            Step step;

            step = steps.peek();
            if (step != null && step.isState(Step.StepState.ACTIVE)) {
                step.onServiceConnected(service);
            }
            return;
        }

        Context context = Universal.getAppContext();
        context.bindService(new Intent(context, ScenarioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** package scope to allow usage in Step */
    void enqueue(final Step... steps) {
        mainExecutor.execute(new Runnable() {

            @Override
            public void run() {
                runSteps(steps);
            }
        });
    }

    public void interrupt() {
        LOG.debug("interrupt()");

        mainExecutor.execute(new Runnable() {

            @Override
            public void run() {
                handleInterrupt();
            }
        });
    }

    public void resume() {
        final Step step;

        LOG.debug("resume()");

        step = getCurrentStep();

        if (step != null) {
            step.resume();
        }
    }

    /** package scope to allow usage in ScenarioManager */
    void start() {
        LOG.debug("start()");

        // Only an IDLE scenario can be started, so a second call is ignored.
        if (status != Status.IDLE) {
            return;
        }

        setStatus(Status.ACTIVE);

        UniversalLoadingActivity.start(Universal.getAppContext());

        enqueue();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ScenarioService.LocalBinder localBinder;
            Step step;
            // The cast relies on ScenarioService.onBind returning its in-process LocalBinder.
            localBinder = (ScenarioService.LocalBinder) binder;
            service = localBinder.getService();

            LOG.debugFormat("onServiceConnected(%s@%s)", service.getClass().getName(),
                    Integer.toHexString(service.hashCode()));

            // inform current step about it :
            step = steps.peek();
            if (step != null && step.isState(Step.StepState.ACTIVE)) {
                step.onServiceConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Step step;
            LOG.debug("onServiceDisconnected()");
            // A lost connection is reported to the ACTIVE step as onUnbound, the same callback as
            // an explicit unbind.
            service = null;

            // inform current step about it :
            step = steps.peek();
            if (step != null && step.isState(Step.StepState.ACTIVE)) {
                step.onUnbound();
            }
        }
    };

    public Status getStatus() {
        return status;
    }

    void unbindFromService() {
        Step step;

        // With no service connected the ACTIVE step still receives onUnbound, so a step waiting
        // for the unbind gets its callback either way.
        if (service == null) {
            step = steps.peek();
            if (step != null && step.isState(Step.StepState.ACTIVE)) {
                step.onUnbound();
            }

            return;
        }

        Universal.getAppContext().unbindService(serviceConnection);
        // Cleared by hand because Android does not call onServiceDisconnected for a deliberate
        // unbindService.
        service = null;
    }

    public Step getCurrentStep() {
        return steps.peek();
    }

    /**
     * Posted on every status change; getScenario lets subscribers such as ScenarioManager tell
     * which scenario the event belongs to.
     */
    public final class StatusEvent {

        private final Status status;

        private StatusEvent(final Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }

        public Scenario getScenario() {
            return Scenario.this;
        }
    }

}
