/*
 * Keeps at most one current Scenario and starts a new one only when no other is ACTIVE. Starting,
 * interrupting and status handling run under one lock, and the manager listens on the SDK bus for
 * StatusEvents so it forgets a scenario once it has ENDED. Readers take a local copy of the
 * current scenario and treat none as IDLE.
 */
package com.lanmezo.universal.scenario;

import android.content.Context;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.eventbus.Subscribe;

public class ScenarioManager {

    private static final Logger LOG = Logger.getLogger("UniversalScenario");

    private final Object lock = new Object();

    private Scenario currentScenario;


    public ScenarioManager(final Context context) {
        Rtcc.instance().bus().register(this);
    }

    private static String describe(final Scenario scenario) {
        if (scenario == null) {
            return null;
        }

        return scenario.getClass().getName() + "@" + Integer.toHexString(scenario.hashCode());
    }


    public void start(final Scenario scenario) {
        synchronized (lock) {
            LOG.debugFormat("start(%s)", describe(scenario));

            AppInfo.checkNotNull(scenario, "scenario");

            // A scenario can be started only once; an ACTIVE or ENDED one is rejected with a log
            // entry only.
            if (scenario.getStatus() != Scenario.Status.IDLE) {
                LOG.errorFormat("Scenario must be in [%s] status to be started, but was [%s]", Scenario.Status.IDLE, scenario.getStatus());
                return;
            }

            if (currentScenario != null) {
                switch (currentScenario.getStatus()) {
                    case IDLE:
                    case ENDED:
                        LOG.debugFormat("Replacing [%s] with [%s]", describe(currentScenario), describe(scenario));
                        break;
                    // The running scenario keeps its place and resume() brings its loading screen
                    // back, so the caller sees the ongoing flow rather than the new one.
                    case ACTIVE:
                        LOG.error("Can't start a new Scenario while another Scenario is currently running...");
                        currentScenario.resume();
                        return;
                }
            }

            currentScenario = scenario;
            scenario.start();
        }
    }


    public Scenario getCurrentScenario() {
        return currentScenario;
    }

    public Step getCurrentStep() {
        // Copied to a local so a concurrent clear between the null check and the call cannot cause
        // a NullPointerException.
        Scenario scenario = currentScenario;
        if (scenario == null) {
            return null;
        }

        return scenario.getCurrentStep();
    }

    public Scenario.Status getStatus() {
        Scenario scenario = currentScenario;
        if (scenario != null) {
            return scenario.getStatus();
        }

        return Scenario.Status.IDLE;
    }

    public boolean isStatus(final Scenario.Status status) {
        return getStatus() == status;
    }

    public void interrupt() {
        synchronized (lock) {
            LOG.info("interrupt()");

            Scenario scenario = currentScenario;
            if (scenario != null) {
                // Scenario.interrupt only posts to the main thread, so the interrupt itself runs
                // after the lock is released.
                scenario.interrupt();
            }
        }
    }

    @Subscribe
    public void onScenarioStatusEvent(final Scenario.StatusEvent event) {
        synchronized (lock) {
            switch (event.getStatus()) {
                case ENDED:
                    // Identity check, so an ENDED event from a scenario that was already replaced
                    // does not clear the newer one.
                    if (currentScenario == event.getScenario()) {
                        currentScenario = null;
                    }
                    break;
            }
        }
    }

}
