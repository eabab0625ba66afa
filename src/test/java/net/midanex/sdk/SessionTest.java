/*
 * Drives the Rtcc client through connection, refused logins, the data channel, presence and ACD
 * queueing, and asserts the statuses and events it emits. The unqualified helpers (connect,
 * expect, await, none, call) come from the EngineCase base. The StubEngine statics push remote
 * data, presence, a roster and queue moves into the session. The assertions follow the order in
 * which statuses and events arrive, so the steps inside a test can't be reordered freely.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceSetEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

/** Connection, data channel, presence and ACD through Rtcc on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends EngineCase {

    @Test
    public void eachUserKindConnectsRegistersUnderItsIdAndDisconnects() {
        // There is one builder for each user kind, and uids[i] holds the id that builder i must
        // report, so the two arrays must keep the same length and order.
        User.UserBuilder<?, ?>[] builders = {User.newInternalBuilder(APP, "c0ffee"),
                User.newExternalBuilder(APP, "guest01"), User.newSixDigitsBuilder(APP, "123456")};
        String[] uids = {"c0ffee", "guest01", "123456"};
        for (int i = 0; i < builders.length; i++) {
            User user = rtcc.connect(builders[i]);
            // Connecting shows CONNECTING, then CONNECTED, then a registration event with status
            // REGISTERED, and only then is the uid compared.
            expect(Rtcc.Status.CONNECTING);
            expect(Rtcc.Status.CONNECTED);
            assertEquals(User.RegistrationStatus.REGISTERED, await(RegistrationEvent.class).getStatus());
            assertEquals(uids[i], user.getUid());
            // Disconnecting shows DISCONNECTING, then a DISCONNECTED error, then IDLE, after which
            // rtcc.user() is null; this leaves the client ready for the next builder in the loop.
            rtcc.disconnect();
            expect(Rtcc.Status.DISCONNECTING);
            expect(Rtcc.Error.DISCONNECTED);
            expect(Rtcc.Status.IDLE);
            assertNull(rtcc.user());
        }
    }

    @Test
    public void refusedCredentialsEndInBadCredentials() {
        // There are three refusals: an empty internal id, the id "bad", and a six-digit user with
        // an empty app id. Each ends in BAD_CREDENTIALS and then IDLE, so the loop can connect
        // again without disconnecting.
        User.UserBuilder<?, ?>[] refused = {User.newInternalBuilder(APP, ""), User.newInternalBuilder(APP, "bad"),
                User.newSixDigitsBuilder("", "123456")};
        for (User.UserBuilder<?, ?> builder : refused) {
            rtcc.connect(builder);
            expect(Rtcc.Error.BAD_CREDENTIALS);
            expect(Rtcc.Status.IDLE);
        }
        // Once a user is connected, a second connect throws IllegalStateException and the status
        // stays CONNECTED.
        connect();
        try {
            rtcc.connect(User.newInternalBuilder(APP, "c0ffee"));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
        }
    }

    @Test
    public void dataChannelAndPresenceCarryTheirValues() {
        connect();
        // The ack is matched by substrings of its toString, so it must carry the uid and the flag
        // (7) passed to send.
        assertTrue(rtcc.dataChannel().send("hello", 7, "peer01"));
        String ack = await(DataChannelAckEvent.class).toString();
        assertTrue(ack, ack.contains("uid='peer01'") && ack.contains("flag=7"));
        // Data injected from peer01 arrives as an out-of-band event that carries that uid and the
        // bytes unchanged.
        StubEngine.remoteData("peer01", "hi".getBytes());
        DataChannelOutOfBandEvent in = await(DataChannelOutOfBandEvent.class);
        assertEquals("peer01", in.getUid());
        assertEquals("hi", new String(in.getPayload()));
        assertTrue(rtcc.presence().setPresence(3));
        assertEquals("PresenceSetEvent{presence=3, result=0}", await(PresenceSetEvent.class).toString());
        StubEngine.presence("peer01", 2);
        assertEquals("PresenceUpdateEvent{uid='peer01', value=2}", await(PresenceUpdateEvent.class).toString());
        // Uids and values are paired by index, and the roster's toString renders each pair as
        // uid→value and ends with isRoster=true.
        StubEngine.roster(new String[]{"peer01", "peer02"}, new int[]{1, 0});
        String roster = await(PresenceRequestEvent.class).toString();
        assertTrue(roster, roster.contains("peer01\u21921") && roster.contains("peer02\u21920") && roster.endsWith("isRoster=true}"));

        // sendInBand returns false before any call exists and true after call("peer01", false).
        // Remote data with a null uid then comes back as an in-band event.
        assertFalse(rtcc.dataChannel().sendInBand("{}"));
        call("peer01", false);
        assertTrue(rtcc.dataChannel().sendInBand("{\"a\":1}"));
        StubEngine.remoteData(null, "{\"b\":2}".getBytes());
        assertEquals("{\"b\":2}", new String(await(DataChannelInBandEvent.class).getPayload()));
    }

    @Test
    public void dataAndPresenceNeedARegisteredUserAndValidValues() {
        // Before connect() no user is registered, so the data, presence and ACD calls return false
        // rather than throwing.
        assertFalse(rtcc.dataChannel().send("hello", 7, "peer01"));
        assertFalse(rtcc.presence().setPresence(1));
        assertFalse(rtcc.acd().request(1, 1));
        connect();
        try {
            // Once connected, bad values throw instead: a 1537-byte payload and presence 256 are
            // both refused with IllegalArgumentException, while presence 3 was accepted in the
            // previous test.
            rtcc.dataChannel().send(new byte[1537], 0, "peer01");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            rtcc.presence().setPresence(256);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void acdRequestWaitsItsTurnThenGetsItsAgentUnlessCancelled() {
        connect();
        // With the queue primed by acdQueue(2, "agent01"), the request reports index 2, then index
        // 1, then a ready event whose request names agent01.
        StubEngine.acdQueue(2, "agent01");
        assertTrue(rtcc.acd().request(1, 1));
        assertEquals(2, await(AcdQueueEvent.class).getRequest().getIndex());
        assertEquals(1, await(AcdQueueEvent.class).getRequest().getIndex());
        AcdManager.AcdRequest request = await(AcdReadyEvent.class).getRequest();
        assertTrue(request.isReady() && request.toString().contains("uid='agent01'"));

        // The second request is cancelled at once: cancel returns true, the held request reports
        // isCancelled, and no queue event follows.
        assertTrue(rtcc.acd().request(1, 1));
        request = rtcc.acd().getRequest();
        assertTrue(rtcc.acd().cancel());
        assertTrue(request.isCancelled());
        none(AcdQueueEvent.class);
    }
}
