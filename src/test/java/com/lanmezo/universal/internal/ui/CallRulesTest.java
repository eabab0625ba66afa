/*
 * Unit tests of the parsing and state rules the call screen uses, with no call opened and no
 * CallCase base. decode() clears the shared ParameterHolder before each in-band decode, so a
 * parameter left from an earlier payload cannot pass for a new one. The tests cover matching
 * data-channel actions and their parameters, annotation command parsers, GPS position strings, and
 * how RemoteState mirrors the camera, player, light, zoom and media choice that the peer reports.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.*;

import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.annotation.codec.CommandParserFactory;
import com.lanmezo.universal.internal.annotation.codec.LineCommand;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsPosition;
import com.lanmezo.universal.internal.model.RemoteState;

import net.midanex.sdk.DataChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure rules the call screen rests on: the data-channel and annotation codecs, GPS, the peer's state. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    /**
     * A single holder is reused by every decode and outOfBandValueOf call; the decoded parameter
     * lands in its value field.
     */
    private final DataChannelAction.ParameterHolder holder = new DataChannelAction.ParameterHolder();

    private DataChannelAction decode(String payload) {
        // The value is cleared first, so assertNull on it proves that the action just decoded set
        // no parameter.
        holder.value = null;
        return DataChannelAction.valueOf(payload.getBytes(), holder);
    }

    @Test
    public void dataChannelActionsAreMatchedByTheirLongestBase() {
        assertEquals(DataChannelAction.ERASE, decode("RTCCERASE"));
        assertNull(holder.value);
        // A parameterless action must match the whole buffer; a parameterized one takes the rest.
        assertNotEquals(DataChannelAction.ERASE, decode("RTCCERASE1"));
        // Everything after the base RTCCZOOMCAMERA becomes the parameter, here "0032", kept as
        // text.
        assertEquals(DataChannelAction.ZOOM_CAMERA, decode("RTCCZOOMCAMERA0032"));
        assertEquals("0032", holder.value);
        assertEquals(DataChannelAction.POINTER, decode("RTCCPTR000A00FF|01|02"));
        assertEquals("000A00FF|01|02", holder.value);
        // A longer base wins over an earlier parameterized one that it starts with.
        assertEquals(DataChannelAction.OCR_SUCCESS, decode("RTCCOCRSUCCESS"));
        assertEquals(DataChannelAction.AR_START_IGNORED, decode("RTCC_AR_START_IGNORED{}"));
        assertEquals("{}", holder.value);
        assertEquals(DataChannelAction.UHD_ASSIGNED, decode("RTCC_UHD_ASSIGNED[]"));
        // This payload, like the proposition below, goes through the out-of-band decoder instead
        // of the in-band one.
        assertEquals(DataChannelAction.UHD_DELETED, DataChannelAction.outOfBandValueOf("RTCC_UHD_DELETED[]".getBytes(), holder));
        // An annotation starts with "@" instead of RTCC, and everything after the "@" becomes the
        // parameter.
        assertEquals(DataChannelAction.VIDEO_ANNOTATION, decode("@05L100_200"));
        assertEquals("05L100_200", holder.value);
        assertNull(decode("HELLO"));
        assertEquals(DataChannelAction.PROPOSITION,
                DataChannelAction.outOfBandValueOf("RTCCPROPOSITION{}".getBytes(), holder));
        // A payload the out-of-band decoder does not know yields null.
        assertNull(DataChannelAction.outOfBandValueOf("@DIRECT_ACCEPT@".getBytes(), holder));
        // Formatting the share request works; with no call there is no channel to take it.
        assertFalse(DataChannelAction.START_SHARE.send((DataChannel) null, "https://example.com/"));
    }

    @Test
    public void annotationCommandsReadTheirValueUpToTheNextLetter() throws Exception {
        // Each parse starts just after the command letter and returns how many characters it
        // consumed. T reads "3" (1). L reads "100_200" (7), giving x 100 and y 200. C reads
        // "72FF00" (6), so the colour is not cut at its letters F.
        String annotation = "05T3L100_200C72FF00";
        CommandParser text = CommandParserFactory.create('T');
        assertEquals(1, text.parse(annotation, 3));
        LineCommand line = (LineCommand) CommandParserFactory.create('L');
        assertEquals(7, line.parse(annotation, 5));
        assertEquals(100, line.getX());
        assertEquals(200, line.getY());
        assertEquals(6, CommandParserFactory.create('C').parse(annotation, 13));
        // A letter with no command yields null from the factory rather than a parser.
        assertNull(CommandParserFactory.create('X'));
    }

    @Test
    public void gpsPositionHasOptionalDateAndAccuracy() {
        // The fields are separated by "|": latitude and longitude joined by ":", then a date with
        // a zone offset, read as epoch milliseconds, then the accuracy.
        GpsPosition full = GpsPosition.parse("48.8566:2.3522|2020-12-18 09:58:29 +0000|15");
        assertEquals(48.8566, full.latitude, 1e-9);
        assertEquals(2.3522, full.longitude, 1e-9);
        assertEquals(1608285509000L, full.timestamp);
        assertEquals(15, full.accuracy);
        // When the accuracy part is missing, the accuracy is -1.
        assertEquals(-1, GpsPosition.parse("48.8566:2.3522").accuracy);
        // A missing longitude, non-numeric coordinates and an empty coordinate field all yield
        // null rather than throwing.
        assertNull(GpsPosition.parse("48.8566"));
        assertNull(GpsPosition.parse("north:east"));
        assertNull(GpsPosition.parse("|"));
    }

    @Test
    public void remoteStateMirrorsWhatThePeerReports() {
        RemoteState peer = new RemoteState();
        peer.onDataChannelMessage(DataChannelAction.STARTED_CAMERA, null);
        peer.onDataChannelMessage(DataChannelAction.STARTED_LIGHT, null);
        // Reporting the light as started also marks the flash as available.
        assertTrue(peer.isCameraEnabled() && peer.isFlashAvailable() && peer.isFlashEnabled());
        peer.onDataChannelMessage(DataChannelAction.ZOOMED_CAMERA, "0064");
        float zoom = peer.getZoom();
        // The zoom parameter is read as a number, so "0064" and "064" give the same zoom.
        peer.onDataChannelMessage(DataChannelAction.ZOOMED_CAMERA, "064");
        assertEquals(zoom, peer.getZoom(), 0f);
        assertTrue(zoom > 0);
        // Camera and player exclude each other; losing the torch turns the light off.
        peer.onDataChannelMessage(DataChannelAction.STARTED_PLAYER, null);
        // When the player starts, the camera state turns off.
        assertTrue(peer.isPlayerEnabled() && !peer.isCameraEnabled());
        peer.onDataChannelMessage(DataChannelAction.TORCH_UNAVAILABLE, null);
        assertFalse(peer.isFlashEnabled());
        peer.onDataChannelMessage(DataChannelAction.STOPPED_CAMERA, null);
        // Stopping the camera resets the zoom to 0.
        assertEquals(0f, peer.getZoom(), 0f);
        peer.onDataChannelMessage(DataChannelAction.SELECTED_PHOTO, null);
        assertTrue(peer.isPhotoSelected() && !peer.isPictureSelected());
    }
}
