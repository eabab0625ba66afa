/*
 * Tests meeting points and the conferences held on them through Rtcc on StubEngine. hostWithGuest
 * connects, hosts MPID and accepts a joining guest, and each test starts from there. Tests then
 * join by id, run a conference as host with floor, mute, recording and kick, or join as attendee
 * and check that host-only actions have no effect. Results come from bus events awaited in order.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.Call.CallStatus;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;

/** Meeting points and the conferences placed on them, through Rtcc on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest extends EngineCase {

    /** Hosts MPID and accepts guest01's request to join it. */
    private MeetingPoint hostWithGuest() {
        connect();
        MeetingPoint point = rtcc.meetingPoint().asHost(MPID);
        point.host();
        assertEquals(MeetingPoint.MeetingPointState.HOSTED, await(StatusEvent.class).getStatus());
        StubEngine.joinRequest(MPID, "guest01", "Guest");
        // The JOIN request from guest01 is awaited before accepting, then the matching ACCEPT.
        assertEquals("guest01", await(RequestEvent.class, e -> e.getType() == RequestEvent.RequestType.JOIN).getUid());
        point.accept("guest01");
        assertEquals("guest01", await(RequestEvent.class, e -> e.getType() == RequestEvent.RequestType.ACCEPT).getUid());
        return point;
    }

    @Test
    public void meetingPointIsJoinedByItsIdOnly() {
        hostWithGuest();
        // Joining the same point as attendee is accepted at once, and the ACCEPT names the local
        // uid.
        rtcc.meetingPoint().asAttendee(MPID).join();
        RequestEvent accept = await(RequestEvent.class);
        assertEquals(RequestEvent.RequestType.ACCEPT, accept.getType());
        assertEquals(rtcc.user().getUid(), accept.getUid());

        // Lower-casing changes the upper-case tail of MPID into an unknown id, so the join yields
        // an ErrorEvent for that id.
        String unknown = MPID.toLowerCase();
        rtcc.meetingPoint().asAttendee(unknown).join();
        ErrorEvent error = await(ErrorEvent.class);
        assertEquals(unknown, error.getPoint().getMpid());
        assertTrue(error.toString(), error.toString().contains("action=JOIN"));
    }

    @Test
    public void hostSeesGuestsFloorAndRecordingAndCanMuteAndKick() {
        MeetingPoint point = hostWithGuest();
        point.sendParameters(new Call.CallParameters().setVideo(false));
        Call call = status(CallStatus.ACTIVE).getCall();
        assertEquals(Call.CallType.CONFERENCE_HOST, call.getType());
        // The guest is the first participant, and the floor holder is that same object, not an
        // equal copy.
        Participant guest = await(ParticipantsEvent.class).getParticipants()[0];
        assertEquals("guest01", guest.getUid());
        await(FloorEvent.class);
        assertSame(guest, call.getMedia().getFloorHolder());
        guest.mute(true);
        assertTrue(await(ParticipantEvent.class).getParticipant().isMuted());

        // getFloorController returns the recording controls; pause reports not recording while
        // isPaused is true, and resume reports recording again.
        RecordingModule recording = call.getMedia().getFloorController();
        recording.start("https://records.example/1", RecordingModule.RecordingMode.AUDIO_ONLY);
        assertTrue(await(RecordingEvent.class).isRecording());
        recording.pause();
        assertFalse(await(RecordingEvent.class).isRecording());
        assertTrue(recording.isPaused());
        recording.resume();
        assertTrue(await(RecordingEvent.class).isRecording());

        guest.kick();
        // Kicking the only guest leaves an empty list.
        assertEquals(0, await(ParticipantsEvent.class).getParticipants().length);
    }

    @Test
    public void attendeeCanNeitherRecordNorKick() {
        hostWithGuest();
        rtcc.meetingPoint().asAttendee(MPID).sendParameters(new Call.CallParameters().setVideo(false));
        Call call = status(CallStatus.ACTIVE).getCall();
        assertEquals(Call.CallType.CONFERENCE_ATTENDEE, call.getType());
        Participant host = await(ParticipantsEvent.class).getParticipants()[0];
        // Seen from the attendee, the listed host is an admin and the local participant is not.
        assertTrue(host.isAdmin() && !call.getMedia().getLocalParticipant().isAdmin());
        call.getMedia().getFloorController().start("https://records.example/1", RecordingModule.RecordingMode.AUDIO_ONLY);
        host.kick();
        // none waits 400 ms; no RecordingEvent may arrive, and the host must still be listed.
        none(RecordingEvent.class);
        assertEquals(1, call.getMedia().getParticipantList().length);
        call.hangup();
        status(CallStatus.ENDED);
        // Hangup empties the participant list.
        assertEquals(0, call.getMedia().getParticipantList().length);
    }
}
