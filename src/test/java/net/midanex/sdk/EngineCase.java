/*
 * Base class for the SDK tests that run on StubEngine. Before each test it grants the needed
 * permissions, clears Rtcc's static instance so Rtcc.init builds a fresh one, and registers a
 * Recorder that appends each bus event to events. Tests then wait with await, which idles the main
 * looper and scans events from a cursor, seen, that each match moves forward. status, expect,
 * connect and call all build on await. After each test, a call still running is hung up and its
 * end awaited.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceSetEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Starts the SDK through Rtcc.init on the engine stand-in (libRtcc.so, on java.library.path) and
 * records what reaches its bus. The library binds to one class loader, so every test using it
 * keeps Robolectric's default configuration (one sandbox).
 */
public abstract class EngineCase {

    static final String APP = "app01";
    /**
     * Thirty characters: ten lower-case letters, ten digits and ten upper-case letters.
     */
    static final String MPID = "abcdefghij0123456789ABCDEFGHIJ";

    /**
     * Only ever appended to, in delivery order; seen marks how far awaits have consumed it.
     */
    final List<Object> events = new ArrayList<>();
    final Recorder recorder = new Recorder();
    final Screen screen = new Screen();
    final BlockingQueue<float[]> pointers = new LinkedBlockingQueue<>();
    /**
     * Queues x, y and the mask widened to float, so a test can compare all three as one array.
     */
    final ScreenshareModule.PointerReceiver pointer = (x, y, mask) -> pointers.offer(new float[] {x, y, mask});
    Rtcc rtcc;
    /**
     * Starts at 0 for each test, since JUnit builds a new instance per test method.
     */
    private int seen;

    @Before
    public void startRtcc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // Reset through reflection so Rtcc.init starts with no instance instead of the one a
        // previous test left.
        Field instance = Rtcc.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Rtcc.init(app);
        rtcc = Rtcc.instance();
        // Registered before any test action, so no event from connect onward is missed.
        rtcc.bus().register(recorder);
    }

    /** Ends a call left running, so that its threads stop. */
    @After
    public void endCall() {
        Call call = rtcc.call().getCall();
        // A call still in CREATING is skipped; any other current call is hung up and its ENDED
        // status awaited.
        if (call != null && call.getStatus() != Call.CallStatus.CREATING) {
            call.hangup();
            status(Call.CallStatus.ENDED);
        }
    }

    /** Runs the main looper until a T passing check is posted after the last one awaited. */
    <T> T await(Class<T> type, Predicate<T> check) {
        // The 5-second deadline bounds the whole wait, not each pass.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // On a match, seen moves past it, so any non-matching events in between are skipped
            // for good and no later await can return an event earlier than this one.
            for (int i = seen; i < events.size(); i++) {
                if (type.isInstance(events.get(i)) && check.test(type.cast(events.get(i)))) {
                    seen = i + 1;
                    return type.cast(events.get(i));
                }
            }
            // Fails with the unconsumed events once the deadline passes; otherwise it sleeps 10 ms
            // so other threads can post more.
            assertTrue("no " + type.getSimpleName() + " in " + events.subList(seen, events.size()),
                    System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    <T> T await(Class<T> type) {
        return await(type, any -> true);
    }

    void expect(Enum<?> value) {
        // Matches by equality, for example expect(Rtcc.Status.CONNECTED) waits for that status
        // value.
        await(value.getClass(), value::equals);
    }

    StatusEvent status(Call.CallStatus status) {
        // Matches call status events only; meeting point status events are a different class.
        return await(StatusEvent.class, e -> e.getStatus() == status);
    }

    /** Runs the main looper for a while and checks that no T came. */
    void none(Class<?> type) {
        // Idles once after the wait and leaves seen unchanged, so later awaits still see these
        // events.
        sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        for (Object event : events.subList(seen, events.size())) {
            assertTrue("unexpected " + event, !type.isInstance(event));
        }
    }

    User connect(User.UserBuilder<?, ?> builder) {
        User user = rtcc.connect(builder);
        // Waits for CONNECTED and then a later RegistrationEvent, so the user is connected and
        // registered before the test goes on.
        expect(Rtcc.Status.CONNECTED);
        await(RegistrationEvent.class);
        return user;
    }

    User connect() {
        return connect(User.newInternalBuilder(APP, "c0ffee"));
    }

    Call call(String uid, boolean video) {
        rtcc.call().callUid(uid, new Call.CallParameters().setVideo(video));
        // Returns the call carried by the next ACTIVE status.
        return status(Call.CallStatus.ACTIVE).getCall();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Subscribes to every event the tests wait for (the bus matches exact classes). */
    public class Recorder {
        /**
         * Inner, not static, so each handler appends to the enclosing test's events; the call and
         * meeting point StatusEvent classes each need their own handler.
         */
        @Subscribe public void on(Rtcc.Status e) { events.add(e); }
        @Subscribe public void on(Rtcc.Error e) { events.add(e); }
        @Subscribe public void on(RegistrationEvent e) { events.add(e); }
        @Subscribe public void on(StatusEvent e) { events.add(e); }
        @Subscribe public void on(SipEvent e) { events.add(e); }
        @Subscribe public void on(AudioEvent e) { events.add(e); }
        @Subscribe public void on(AudioRouteEvent e) { events.add(e); }
        @Subscribe public void on(VideoEvent e) { events.add(e); }
        @Subscribe public void on(VideoProfileEvent e) { events.add(e); }
        @Subscribe public void on(ScreenshareEvent e) { events.add(e); }
        @Subscribe public void on(ParticipantsEvent e) { events.add(e); }
        @Subscribe public void on(ParticipantEvent e) { events.add(e); }
        @Subscribe public void on(FloorEvent e) { events.add(e); }
        @Subscribe public void on(RecordingEvent e) { events.add(e); }
        @Subscribe public void on(DataChannelAckEvent e) { events.add(e); }
        @Subscribe public void on(DataChannelOutOfBandEvent e) { events.add(e); }
        @Subscribe public void on(DataChannelInBandEvent e) { events.add(e); }
        @Subscribe public void on(PresenceSetEvent e) { events.add(e); }
        @Subscribe public void on(PresenceUpdateEvent e) { events.add(e); }
        @Subscribe public void on(PresenceRequestEvent e) { events.add(e); }
        @Subscribe public void on(net.midanex.sdk.event.meetingpoint.StatusEvent e) { events.add(e); }
        @Subscribe public void on(RequestEvent e) { events.add(e); }
        @Subscribe public void on(ErrorEvent e) { events.add(e); }
        @Subscribe public void on(AcdQueueEvent e) { events.add(e); }
        @Subscribe public void on(AcdReadyEvent e) { events.add(e); }
    }

    /** A video and screenshare consumer that keeps the frames it is handed. */
    public static class Screen implements VideoSink, FrameConsumer {
        /**
         * Filled by whichever thread delivers frames, and drained by frame, which blocks on it.
         */
        final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        /**
         * Volatile, so a start or stop made on one thread is seen by isStarted on another.
         */
        volatile boolean started;
        Participant participant;

        @Override public void onBind(Call call, Participant participant) { this.participant = participant; }
        @Override public void onBind(Call call) { }
        @Override public void onUnbind() { participant = null; }
        @Override public void onStart() { started = true; }
        @Override public void onStop() { started = false; }
        @Override public boolean isStarted() { return started; }
        @Override public Participant participant() { return participant; }
        @Override public void onFrame(Frame frame) { frames.offer(frame); }

        /** Waits for a frame of this size, filled (opaque). */
        void frame(int width, int height) throws InterruptedException {
            while (true) {
                // Each poll waits up to 5 seconds and frames of other sizes are dropped, so the
                // loop ends only on a matching frame or on a 5-second gap.
                Frame f = frames.poll(5, TimeUnit.SECONDS);
                assertNotNull("no " + width + "x" + height + " frame", f);
                if (f.bitmap.getWidth() == width && f.bitmap.getHeight() == height) {
                    // The top byte of the ARGB pixel at (0,0) is its alpha, which must be 0xff.
                    assertTrue(f.bitmap.getPixel(0, 0) >>> 24 == 0xff);
                    return;
                }
            }
        }
    }
}
