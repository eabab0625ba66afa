/*
 * Checks EventBus delivery. Events posted to a bus bound to the main looper reach plain
 * subscribers only when that looper runs, and reach BACKGROUND subscribers on a thread named
 * event-bus-bg. A handler's exception comes back as an ExceptionEvent, and an event that no
 * handler takes comes back as a DeadEvent. Robolectric's main looper is driven by hand, so each
 * post is followed by idleMain before anything is asserted.
 */
package net.midanex.sdk.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;

/** Delivery of posted events to subscribers on the main looper and on the bus's own thread. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh bus with no
     * subscribers left over.
     */
    private final EventBus bus = new EventBus(Looper.getMainLooper());

    public static class Ping {
    }

    /**
     * Its handler onLoud always throws, which is how the test reaches the ExceptionEvent path.
     */
    public static class LoudPing extends Ping {
    }

    public static class Listener {
        /**
         * The fields are volatile because the background handler writes from the bus thread while
         * the test thread reads them; the latch lets the test wait for that delivery.
         */
        final CountDownLatch background = new CountDownLatch(1);
        volatile Thread mainThread;
        volatile Thread backgroundThread;
        volatile int mainCount;
        volatile int superclassCount;
        volatile Object failure;

        @Subscribe
        public void onMain(Ping ping) {
            mainThread = Thread.currentThread();
            mainCount++;
        }

        @Subscribe(thread = Subscribe.ThreadMode.BACKGROUND)
        public void onBackground(Ping ping) {
            backgroundThread = Thread.currentThread();
            background.countDown();
        }

        @Subscribe
        public void onLoud(LoudPing ping) {
            throw new IllegalStateException("boom");
        }

        @Subscribe
        public void onAny(Object any) {
            superclassCount++;
        }

        /**
         * Receives what the bus posts when a handler throws; getEvent returns the event whose
         * handler failed.
         */
        @Subscribe
        public void onFailure(ExceptionEvent<Exception, Object> event) {
            failure = event.getEvent();
        }
    }

    public static class DeadListener {
        volatile Object dead;

        @Subscribe
        public void onDead(DeadEvent<Object> event) {
            dead = event.getEvent();
        }
    }

    /**
     * A handler with two parameters makes this class an invalid subscriber, and register rejects
     * it with IllegalArgumentException.
     */
    public static class Invalid {
        @Subscribe
        public void twoArguments(Ping a, Ping b) {
        }
    }

    /**
     * Runs every task queued on the main looper, which is the only point at which main-thread
     * subscribers get called.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliversOnMainLooperAndOnBackgroundThread() throws Exception {
        Listener listener = new Listener();
        bus.register(listener);
        bus.post(new Ping());

        // Delivery is never synchronous: the main subscriber runs only when the looper runs.
        assertEquals(0, listener.mainCount);
        idleMain();
        assertEquals(1, listener.mainCount);
        assertSame(Looper.getMainLooper().getThread(), listener.mainThread);
        // The background handler runs off the looper, so the test waits up to five seconds on the
        // latch instead of idling.
        assertTrue(listener.background.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), listener.backgroundThread);
        assertEquals("event-bus-bg", listener.backgroundThread.getName());
        // Subscribers are found by the exact class posted, so onAny(Object) never hears a Ping.
        assertEquals(0, listener.superclassCount);

        // After unregister, a further post and idle leave mainCount at 1.
        bus.unregister(listener);
        bus.post(new Ping());
        idleMain();
        assertEquals(1, listener.mainCount);
    }

    @Test
    public void subscriberFailureAndUnheardEventsArePostedBack() {
        Listener listener = new Listener();
        DeadListener deadListener = new DeadListener();
        bus.register(listener);
        bus.register(deadListener);

        LoudPing loud = new LoudPing();
        bus.post(loud);
        idleMain();
        assertSame(loud, listener.failure);

        String unheard = "nobody listens";
        bus.post(unheard);
        idleMain();
        assertSame(unheard, deadListener.dead);

        // With the dead listener unregistered, the unheard Integer no longer reaches it, so it
        // still holds the string.
        bus.unregister(deadListener);
        bus.post(Integer.valueOf(7));
        idleMain();
        assertSame(unheard, deadListener.dead);
    }

    @Test
    public void invalidSubscribersAreRejected() {
        try {
            bus.register(new Invalid());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Posting null throws NullPointerException right away.
        try {
            bus.post(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
