/*
 * Robolectric tests of the QoS audit as AuditService.start runs it. start() registers a Recorder
 * on the engine's event bus, runs the service from the intent the app asked for and returns the
 * QosSteps session it created. The Recorder turns bus events into names in the shared events list
 * and counts call samples; each test then compares that sequence, and the report POSTed to
 * v1.7/serviceQualities, with what its scenario must produce. Time advances only through
 * advance(), and stopAudit destroys the service after each test.
 */
package com.lanmezo.extras.qos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanmezo.universal.AppCase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.eventbus.EventBus;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The QoS audit as AuditService.start runs it, on the engine and backend stand-ins. Time is the
 * paused main looper's: the call step's delays and samples pass through idleFor.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditServiceTest extends AppCase {

    /**
     * Set only by start(), so it stays null in a test that never starts an audit.
     */
    private ServiceController<AuditService> audit;
    /**
     * JUnit builds a new instance for each test, so the count starts at 0 each time.
     */
    private int samples;

    /**
     * An inner, non-static class so its handlers can write to this test's events and samples; each
     * handler is chosen by the event's type.
     */
    public class Recorder {
        @Subscribe
        public void on(AuditEvent.Started e) {
            events.add("Started");
        }

        @Subscribe
        public void on(AuditEvent.Step e) {
            // Records the step's class name; in a full run each step's name appears twice in the
            // expected lists.
            events.add(e.getStep().getClass().getSimpleName());
        }

        @Subscribe
        public void on(AuditEvent.Step.Call e) {
            samples++;
        }

        @Subscribe
        public void on(AuditEvent.Finished e) {
            events.add("Finished");
        }

        @Subscribe
        public void on(AuditEvent.Aborted e) {
            events.add("Aborted");
        }
    }

    /** Starts the audit as the app does, then runs the service it asked for. */
    private QosSteps start() {
        // The Recorder is registered before the audit starts, so the Started event cannot be
        // missed.
        Rtcc.instance().bus().register(new Recorder());
        AuditService.start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records the start request, so the service is built from that intent and
        // given start id 1.
        audit = Robolectric.buildService(AuditService.class, intent).create().startCommand(0, 1);
        return AuditService.getSession();
    }

    @After
    public void stopAudit() {
        if (audit != null) {
            audit.destroy();
        }
    }

    private static void advance(Duration time) {
        // idleFor runs the main looper's tasks due within the given time, so the audit's delays
        // pass only when a test calls this.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private Map<?, ?> report() {
        // Reads the serviceQuality object from the body of the last POST to the audit endpoint.
        return (Map<?, ?>) ((Map<?, ?>) backend.lastRequest("POST", "v1.7/serviceQualities").json()).get("serviceQuality");
    }

    @Test
    public void auditRunsItsStepsInOrderAndSendsTheReport() {
        QosSteps session = start();
        until("network step", () -> session.networkStep.isInState(QosSteps.State.DONE));
        // The 400 ms take the call step up to its first sample; the 30 seconds below let the call
        // step run to the end.
        advance(Duration.ofMillis(400));
        until("first sample", () -> samples > 0);
        advance(Duration.ofSeconds(30));
        until("finished", () -> events.contains("Finished"));
        assertEquals(asList("Started", "HardwareStep", "HardwareStep", "CameraStep", "CameraStep", "NetworkCheck",
                "NetworkCheck", "CallQualityStep", "CallQualityStep", "CompositeCheck", "CompositeCheck", "Finished"), events);
        // A full call step yields exactly 60 samples.
        assertEquals(60, samples);
        assertEquals("success", report().get("call_status"));
        assertEquals("libRtcc stand-in", report().get("network_platform"));
        // The summary step's label includes the path of the report that was sent.
        assertTrue(session.summaryStep.label.contains("v1.7/serviceQualities/"));
        assertTrue(shadowOf(audit.get()).isStoppedBySelf());
    }

    /** Without an answer the network step ends as a connection error: no call, a failed report. */
    @Test
    public void networkStepEndsWithoutAnswer() throws Exception {
        // A proxy that turns connect into a no-op returning null and sends every other call to the
        // default native interface, so the probe never gets a connection.
        Rtcc.NativeInterface quiet = (Rtcc.NativeInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Rtcc.NativeInterface.class}, (proxy, method, args) ->
                        method.getName().equals("connect") ? null : method.invoke(Rtcc.NativeInterface.DEFAULT, args));
        Constructor<Rtcc> rtcc = Rtcc.class.getDeclaredConstructor(Context.class, Rtcc.NativeInterface.class, EventBus.class);
        rtcc.setAccessible(true);
        Field instance = Rtcc.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The private constructor builds an engine around the proxy with a main-looper bus;
        // storing it in the static field makes Rtcc.instance(), and the Recorder registered in
        // start(), use it.
        instance.set(null, rtcc.newInstance(app, quiet, new EventBus(Looper.getMainLooper())));
        QosSteps session = start();
        until("network step", () -> session.networkStep.isInState(QosSteps.State.ACTIVE));
        // Sixty seconds without an answer let the network step end as a connection error.
        advance(Duration.ofSeconds(60));
        until("finished", () -> events.contains("Finished"));
        // Unlike the full run, CallQualityStep appears once, since no call is placed.
        assertEquals(asList("Started", "HardwareStep", "HardwareStep", "CameraStep", "CameraStep", "NetworkCheck",
                "NetworkCheck", "CallQualityStep", "CompositeCheck", "CompositeCheck", "Finished"), events);
        assertEquals("failure", report().get("network_status"));
        assertEquals("failure", report().get("call_status"));
    }

    /** The probe needs the engine to itself: a connection already there aborts the audit. */
    @Test
    public void busyEngineAbortsTheAudit() {
        // An external user connected before the audit is the busy engine that makes the network
        // check abort.
        Rtcc.instance().connect(User.newExternalBuilder("app", "someone"));
        start();
        until("aborted", () -> events.contains("Aborted"));
        assertEquals(asList("Started", "HardwareStep", "HardwareStep", "CameraStep", "CameraStep", "NetworkCheck",
                "NetworkCheck", "Aborted"), events);
        assertTrue(shadowOf(audit.get()).isStoppedBySelf());
        // An aborted audit posts no report at all.
        assertNull(backend.lastRequest("POST", "v1.7/serviceQualities"));
    }

    /** A stop in the call step hangs up and disconnects the probe user: the next audit can connect. */
    @Test
    public void notificationStopInTheCallFreesTheEngineForTheNextAudit() throws Exception {
        QosSteps session = start();
        until("network step", () -> session.networkStep.isInState(QosSteps.State.DONE));
        advance(Duration.ofMillis(400));
        until("first sample", () -> samples > 0);
        // The foreground notification's first action is the stop action; sending its PendingIntent
        // stops the service as a tap would.
        shadowOf(audit.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        until("stop", () -> shadowOf(app).getNextStoppedService() != null);
        // Robolectric records the stop request but does not destroy the service, so the test does
        // it.
        audit.destroy();
        until("aborted", () -> events.contains("Aborted"));
        // IDLE means the probe user was disconnected; only then can the next audit connect.
        until("disconnected", () -> Rtcc.instance().status() == Rtcc.Status.IDLE);

        QosSteps next = start();
        until("next network step", () -> next.networkStep.isInState(QosSteps.State.DONE));
    }
}
