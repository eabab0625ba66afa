/*
 * Exercises calls end to end through Rtcc on StubEngine, using EngineCase's connect, call, status
 * and await helpers. Each test connects first and then starts calls locally or through
 * StubEngine's static hooks. It reads outcomes from bus events awaited in order, since each await
 * moves a shared cursor past the event it returns. Covered are outgoing and incoming status
 * sequences and end reasons, video and audio controls, screenshare with pointer echo, statistics,
 * the thread rule for sending frames, the one-call limit and six-digit users.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.Call.CallStatus;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;

/** Calls and their media through Rtcc on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends EngineCase {

    @Test
    public void outgoingCallsGoActiveAndEndWithTheirReason() {
        connect();
        rtcc.call().callUid("peer01", new Call.CallParameters().setVideo(false));
        // Each await only looks after the previous match, so this sequence also checks that
        // CREATING comes before PROCEEDING, which comes before ACTIVE.
        status(CallStatus.CREATING);
        status(CallStatus.PROCEEDING);
        Call call = status(CallStatus.ACTIVE).getCall();
        await(SipEvent.class);
        // The SIP id is the call id joined to the callee's uid by a hyphen.
        assertEquals(call.getCallId() + "-peer01", call.getSipId());
        call.hangup();
        status(CallStatus.ENDED);
        assertEquals(Call.EndReason.LOCAL, call.getEndReason());

        // StubEngine answers this uid with PROCEEDING and then ENDED, which the call reports as an
        // UNEXPECTED end.
        rtcc.call().callUid("unreachable01", new Call.CallParameters());
        status(CallStatus.PROCEEDING);
        assertEquals(Call.EndReason.UNEXPECTED, status(CallStatus.ENDED).getCall().getEndReason());

        // A mirror call is placed as a conference host call.
        rtcc.call().mirror(new Call.CallParameters().setVideo(false));
        assertEquals(Call.CallType.CONFERENCE_HOST, status(CallStatus.ACTIVE).getCall().getType());
    }

    @Test
    public void incomingCallRingsAndIsAcceptedOrDenied() {
        connect();
        // StubEngine raises an inbound call from peer02, whose uid becomes the call's key.
        StubEngine.incomingCall("peer02");
        Call call = status(CallStatus.RINGING).getCall();
        assertEquals(Call.CallType.CALL_INBOUND, call.getType());
        assertEquals("peer02", call.getKey());
        call.accept(new Call.CallParameters().setVideo(false));
        status(CallStatus.ACTIVE);
        // An end raised by StubEngine is REMOTE, while hangup and deny in this file give LOCAL.
        StubEngine.remoteHangup();
        assertEquals(Call.EndReason.REMOTE, status(CallStatus.ENDED).getCall().getEndReason());

        StubEngine.incomingCall("peer03");
        call = status(CallStatus.RINGING).getCall();
        call.deny();
        status(CallStatus.ENDED);
        assertEquals(Call.EndReason.LOCAL, call.getEndReason());
    }

    @Test
    public void audioAndVideoOfAnActiveCall() throws Exception {
        connect();
        Call call = call("peer01", true);
        // Before any frame is sent, the profile reported is VGA, matching the 640x480 frames the
        // screen then waits for.
        assertEquals(VideoModule.VideoProfile.VGA, await(VideoProfileEvent.class).getProfile());
        await(VideoEvent.class, VideoEvent::isSending);
        assertTrue(call.getVideo().isReceiving());
        call.getParticipant().setVideoConsumer(screen);
        screen.frame(640, 480);

        // Stopping and restarting video each post a VideoEvent; the predicates pick the one with
        // the expected sending flag.
        call.getVideo().stop();
        await(VideoEvent.class, e -> !e.isSending());
        call.getVideo().start();
        await(VideoEvent.class, VideoEvent::isSending);
        call.getMediaSession().muteRecorder(true);
        assertTrue(await(AudioEvent.class).isRecorderMuted());
        call.getMediaSession().setAudioRoute(AudioModule.AudioRoute.HEADSET);
        assertEquals(AudioModule.AudioRoute.HEADSET, await(AudioRouteEvent.class).getRoute());
    }

    @Test
    public void screenshareBothWaysAndPointer() throws Exception {
        connect();
        Call call = call("peer01", false);
        ScreenshareModule share = call.getScreenshare();
        share.start();
        await(ScreenshareEvent.class, ScreenshareEvent::isSending);
        share.setPointerReceiver(pointer);
        // The pointer is looped back to the receiver, and the int mask 3 comes back widened to 3.0
        // in the queued array.
        share.sendPointer(0.5f, 0.25f, 3);
        assertEquals("[0.5, 0.25, 3.0]", Arrays.toString(pointers.poll(5, TimeUnit.SECONDS)));
        share.stop();
        await(ScreenshareEvent.class, e -> !e.isSending());

        share.setConsumer(screen);
        // A remote share of 800x600 turns receiving on; a size of 0x0 turns it off.
        StubEngine.remoteShare(800, 600);
        await(ScreenshareEvent.class);
        assertTrue(share.isReceiving());
        screen.frame(800, 600);
        StubEngine.remoteShare(0, 0);
        await(ScreenshareEvent.class);
        assertFalse(share.isReceiving());
    }

    @Test
    public void statsOfAnActiveCall() throws Exception {
        connect();
        Call call = call("peer01", true);
        call.getParticipant().setVideoConsumer(screen);
        screen.frame(640, 480);
        // The local quality value must be at least 7 while video flows, and the indicator becomes
        // null once the call has ended.
        assertTrue(call.getQualityIndicator().local >= 7);
        // dumpStats returns bytes, which are decoded as US-ASCII and searched for key=value
        // fields.
        String dump = StandardCharsets.US_ASCII.decode(rtcc.stats().dumpStats()).toString();
        assertTrue(dump, dump.contains("active=1") && !dump.contains("video_in=0"));
        int frames = 0;
        for (Call.StatsHistory.StatsEntry entry : rtcc.stats().getStatsHistory().entries()) {
            // Only FpsEntry items add their frame rate; other entries add 0.
            frames += entry instanceof Call.StatsHistory.FpsEntry ? ((Call.StatsHistory.FpsEntry) entry).frameRate : 0;
        }
        assertTrue(frames > 0);
        assertTrue(rtcc.stats().getNetworkLatency() < 100);
        call.hangup();
        status(CallStatus.ENDED);
        assertNull(call.getQualityIndicator());
    }

    @Test
    public void sentFramesSetTheProfileOfBothWays() throws Exception {
        connect();
        Call call = call("peer01", true);
        await(VideoEvent.class, VideoEvent::isSending);
        call.getParticipant().setVideoConsumer(screen);
        Callable<Boolean> send = () -> call.videoSink.sendVideoByteArray(new byte[320 * 240 * 3 / 2], 320, 240, 17, 0, 0);
        FutureTask<Boolean> sent = new FutureTask<>(send);
        // The send runs on a new thread because sending from the main thread throws
        // IllegalStateException, as the end of the test checks; get rethrows a failure as
        // ExecutionException.
        new Thread(sent).start();
        assertTrue(sent.get());
        // A sent 320x240 frame switches both the event and the call's parameters to QVGA, and
        // frames then arrive at that size.
        assertEquals(VideoModule.VideoProfile.QVGA, await(VideoProfileEvent.class).getProfile());
        assertSame(VideoModule.VideoProfile.QVGA, call.getParameters().getVideoProfile());
        screen.frame(320, 240);
        try {
            send.call();
            throw new AssertionError("sent from the main thread");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void oneCallAtATimeAndAHangupBeforeCreationStillEndsIt() {
        connect();
        Call call;
        synchronized (rtcc) { // holds the engine's callbacks back until the hangup is asked
            rtcc.call().callUid("peer01", new Call.CallParameters().setVideo(false));
            call = rtcc.call().getCall();
            call.hangup();
            // A second callUid while a call exists leaves the current call in place.
            rtcc.call().callUid("peer02", new Call.CallParameters());
            assertSame(call, rtcc.call().getCall());
        }
        status(CallStatus.ENDED);
        assertEquals(Call.EndReason.LOCAL, call.getEndReason());
        // Scans every recorded event, not only unseen ones, so no ACTIVE status may have been
        // posted at all.
        for (Object event : events) {
            assertFalse(event instanceof StatusEvent && ((StatusEvent) event).getStatus() == CallStatus.ACTIVE);
        }
        assertNotNull(call("peer02", false));
    }

    @Test
    public void sixDigitsUserCallsOnlyItsOwnPin() {
        connect(User.newSixDigitsBuilder(APP, "123456"));
        // A six-digit user calling another pin gets no call, while calling its own pin does.
        rtcc.call().callUid("654321", new Call.CallParameters());
        assertNull(rtcc.call().getCall());
        assertEquals("123456", call("123456", false).getKey());
    }
}
