/*
 * Exercises the scenario runner with Probe steps that log their bind, run and finish turns into
 * log. Recorder, subscribed before each test, puts status values and step state events into the
 * shared events list. A Probe built with a null outcome binds the service and never ends, so its
 * scenario stays current until an interrupt. Its onServiceConnected stores the ScenarioService,
 * which lets a test read the foreground notification and deliver the notification action's intent
 * to it by hand.
 */
package com.lanmezo.universal.scenario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.Universal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.eventbus.Subscribe;

/**
 * Scenarios started through Universal run their steps one by one on the main looper, report on
 * the bus, and stop on interrupt, also from the foreground notification's action.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioTest extends AppCase {

    /**
     * Per-test record of each step's turns, compared in exact order.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Non-null only once a Probe with a null outcome has bound the service.
     */
    private ScenarioService service;

    /**
     * Statuses are stored as enum values and step events as event objects, so events mixes both
     * types; the count of ten below relies on both.
     */
    public class Recorder {
        @Subscribe
        public void on(Scenario.StatusEvent e) {
            events.add(e.getStatus());
        }

        @Subscribe
        public void on(Step.StateEvent e) {
            events.add(e);
        }
    }

    /** Logs its turns; ends on run as told (null: stays active), handing over the next steps. */
    private class Probe extends Step {
        final String name;
        final Boolean success;
        final Step[] next;

        Probe(String name, Boolean success, Step... next) {
            this.name = name;
            this.success = success;
            this.next = next;
        }

        @Override
        protected void onBind(Scenario scenario) {
            log.add(name + " bind");
        }

        @Override
        protected void onRun() {
            // Fails the test if any run turn happens off the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            log.add(name + " run");
            // A null outcome binds the service and neither succeeds nor fails, so the step stays
            // active.
            if (success == null) {
                bindService();
            } else if (success) {
                succeed(next);
            } else {
                // Failing still hands over the given steps, so a failed step does not stop the
                // scenario here.
                failWithSteps(next);
            }
        }

        @Override
        public void onServiceConnected(ScenarioService service) {
            ScenarioTest.this.service = service;
        }

        @Override
        protected void onFinish() {
            log.add(name + " finish");
        }
    }

    @Before
    public void record() {
        Universal.register(new Recorder());
    }

    @Test
    public void stepsRunInOrderAndReportOnTheBus() {
        // a hands over b and c; b fails but hands over d.
        Universal.startScenario(Scenario.create(new Probe("a", true, new Probe("b", false, new Probe("d", true)), new Probe("c", true))));
        // each turn is a message of its own on the main looper
        assertEquals(Arrays.asList(), log);
        until("the end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        // d runs after c, not right after b: steps handed over are queued behind those already
        // waiting.
        assertEquals(Arrays.asList("a bind", "a run", "a finish", "b bind", "b run", "b finish",
                "c bind", "c run", "c finish", "d bind", "d run", "d finish"), log);
        // Drains bus posts still pending after the scenario cleared, before events are counted.
        idle();
        // ACTIVE, then each step's ACTIVE and end, then ENDED
        assertEquals(10, events.size());
        assertEquals(Scenario.Status.ACTIVE, events.get(0));
        assertEquals(Scenario.Status.ENDED, events.get(9));
    }

    @Test
    public void interruptEndsTheActiveStepAndAnotherScenarioIsRefused() {
        Universal.startScenario(Scenario.create(new Probe("a", null)));
        idle();
        // Started while a is still active; the log below has no "other" entries, so this start is
        // refused.
        Universal.startScenario(Scenario.create(new Probe("other", true)));
        // Interrupting gives a its finish turn, and the scenario clears.
        Universal.getScenarioManager().interrupt();
        until("the end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        assertEquals(Arrays.asList("a bind", "a run", "a finish"), log);
    }

    @Test
    public void notificationShowsTheStepAndItsActionAborts() throws Exception {
        Universal.startScenario(Scenario.create(new Probe("a", null)));
        until("the service", () -> service != null);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // A step that has bound the service shows "Connecting…" with a Cancel action.
        assertEquals("Connecting…", shadowOf(shown).getContentTitle());
        assertEquals("Cancel", shown.actions[0].title);
        // the host delivers the action's intent to the service
        shown.actions[0].actionIntent.send();
        // The last started service is the action's intent, handed to the service here as the host
        // would.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        until("the end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        assertEquals(Arrays.asList("a bind", "a run", "a finish"), log);
    }
}
