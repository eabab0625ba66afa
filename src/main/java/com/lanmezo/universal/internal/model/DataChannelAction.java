/*
 * Encodes and decodes the short text commands sent over the SDK data channel. Each constant holds
 * its command bytes and, when it carries data, a pattern made of those bytes plus a format string.
 * The send methods format with Locale.US and push the result in band through safeSend, which turns
 * any thrown exception into false. While Scenario.enabled is set, sends return false without
 * sending, except the few listed in send(Object...). valueOf and outOfBandValueOf work the other
 * way: they check a leading marker, scan every constant for the longest matching base, and return
 * the text after it through a ParameterHolder.
 */
package com.lanmezo.universal.internal.model;

import androidx.annotation.Keep;

import com.lanmezo.universal.scenario.Scenario;

import java.util.LinkedList;
import java.util.Locale;

import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Rtcc;

@Keep
public enum DataChannelAction {

    /**
     * Coordinates go out as two four-digit uppercase hex fields, so POINTER.send(16, 32) sends
     * RTCCPTR00100020. A value above 0xFFFF prints a fifth digit and shifts the second field.
     */
    POINTER("RTCCPTR", "%04X%04X"),
    DRAW("RTCCDRAW", "%04X%04X"),
    DROP("RTCCDROP", "%04X%04X"),
    /**
     * These variants share their base with the plain constants declared above them, so on decoding
     * the plain constant wins and the extra |XX|XX fields stay inside the holder value.
     */
    POINTER2("RTCCPTR", "%04X%04X|%02X|%02X"),
    DRAW2("RTCCDRAW", "%04X%04X|%02X|%02X"),
    DROP2("RTCCDROP", "%04X%04X|%02X|%02X"),
    ERASE("RTCCERASE"),
    TORCH_AVAILABLE("RTCCTORCHAVAILABLE"),
    TORCH_UNAVAILABLE("RTCCTORCHUNAVAILABLE"),
    START_LIGHT("RTCCSTARTLIGHT"),
    STARTED_LIGHT("RTCCSTARTEDLIGHT"),
    STOP_LIGHT("RTCCSTOPLIGHT"),
    STOPPED_LIGHT("RTCCSTOPPEDLIGHT"),
    START_MUTE("RTCCSTARTMUTE"),
    STARTED_MUTE("RTCCSTARTEDMUTE"),
    STOP_MUTE("RTCCSTOPMUTE", "%s"),
    STOPPED_MUTE("RTCCSTOPPEDMUTE"),
    CHANGED_SOUND_TO_SPEAKER("RTCCLOUDSPEAKER"),
    CHANGED_SOUND_TO_HEADSET("RTCCEARSPEAKER"),
    START_HOLD("RTCCSTARTHOLD"),
    STARTED_HOLD("RTCCSTARTEDHOLD"),
    STOP_HOLD("RTCCSTOPHOLD"),
    STOPPED_HOLD("RTCCSTOPPEDHOLD"),
    START_CAMERA("RTCCSTARTCAMERA"),
    STARTED_CAMERA("RTCCSTARTEDCAMERA"),
    STOP_CAMERA("RTCCSTOPCAMERA"),
    STOPPED_CAMERA("RTCCSTOPPEDCAMERA"),
    SET_CAMERA_FRONT("RTCCSETCAMERAFRONT"),
    SETTED_CAMERA_FRONT("RTCCSETTEDCAMERAFRONT"),
    SET_CAMERA_REAR("RTCCSETCAMERAREAR"),
    SETTED_CAMERA_REAR("RTCCSETTEDCAMERAREAR"),
    ZOOM_CAMERA("RTCCZOOMCAMERA", "%04X"),
    ZOOMED_CAMERA("RTCCZOOMEDCAMERA", "%04X"),
    FOCUS("RTCCFOCUS"),
    START_LOCATION("RTCCSTARTLOCATION"),
    /**
     * Example: LOCATION.send(48.5, 2.25, "x", 10) sends RTCCLOCATION48.500000:2.250000|x|10, with
     * a dot as separator whatever the device locale.
     */
    LOCATION("RTCCLOCATION", "%.6f:%.6f|%s|%d"),
    STOP_LOCATION("RTCCSTOPLOCATION"),
    LOCATION_POPUP_ACCEPT("RTCCMSGLOCATION12"),
    LOCATION_POPUP_DENY("RTCCMSGLOCATION11"),
    LOCATION_SERVICES_ENTER("RTCCMSGLOCATION20"),
    LOCATION_SERVICES_ACCEPT("RTCCMSGLOCATION22"),
    LOCATION_SERVICES_DENY("RTCCMSGLOCATION21"),
    START_SCREENCAST("RTCCSTARTSCREENCAST"),
    SCREENCAST_ENTER("RTCCSCREENCAST0"),
    SCREENCAST_ACCEPT("RTCCSCREENCAST2"),
    SCREENCAST_DENY("RTCCSCREENCAST1"),
    STARTED_SCREENCAST("RTCCSTARTEDSCREENCAST"),
    STOP_SCREENCAST("RTCCSTOPSCREENCAST"),
    STOPPED_SCREENCAST("RTCCSTOPPEDSCREENCAST"),
    START_SNAPSHOT("RTCCSTARTSNAPSHOT"),
    STARTED_SNAPSHOT("RTCCSTARTEDSNAPSHOT"),
    SNAPSHOT("RTCCSNAPSHOT"),
    STOP_SNAPSHOT("RTCCSTOPSNAPSHOT"),
    STOPPED_SNAPSHOT("RTCCSTOPPEDSNAPSHOT"),
    START_COLLIMATOR("RTCCSTARTCOLLIMATOR"),
    STARTED_COLLIMATOR("RTCCSTARTEDCOLLIMATOR"),
    STOP_COLLIMATOR("RTCCSTOPCOLLIMATOR"),
    STOPPED_COLLIMATOR("RTCCSTOPPEDCOLLIMATOR"),

    OCR("RTCCOCR", "%s"),
    OCR_SUCCESS("RTCCOCRSUCCESS"),
    OCR_ERROR("RTCCOCRERROR"),
    GET_IP_ADDRESS("RTCCGETIP"),
    IP_ADDRESS("RTCCIP", "%s"),
    GET_PROPERTIES("RTCCGETPROPERTIES"),
    PROPERTIES("RTCCPROPERTIES", "%s"),
    GET_STATE("RTCCGETSTATE"),
    STATE("RTCCSTATE", "%s"),
    GET_DEVICE_STATUS("RTCCGETSTATUS"),
    DEVICE_STATUS("RTCCSTATUS", "%s"),
    START_PICTURE("RTCCSTARTPICTURE"),
    STARTED_PICTURE("RTCCSTARTEDPICTURE"),
    SELECT_MEDIA("RTCCSELECTMEDIA"),
    SELECTING_MEDIA("RTCCSELECTINGMEDIA"),
    CANCELLED_MEDIA("RTCCCANCELLEDMEDIA"),
    SELECT_PHOTO("RTCCSELECTPHOTO"),
    SELECTING_PHOTO("RTCCSELECTINGPHOTO"),
    SELECTED_PHOTO("RTCCSELECTEDPHOTO"),
    CANCELLED_PHOTO("RTCCCANCELLEDPHOTO"),
    SELECT_PICTURE("RTCCSELECTPICTURE"),
    SELECTING_PICTURE("RTCCSELECTINGPICTURE"),
    SELECTED_PICTURE("RTCCSELECTEDPICTURE"),
    CANCELLED_PICTURE("RTCCCANCELLEDPICTURE"),
    STOP_PICTURE("RTCCSTOPPICTURE"),
    STOPPED_PICTURE("RTCCSTOPPEDPICTURE"),
    SELECT_VIDEO("RTCCSELECTVIDEO"),
    SELECTING_VIDEO("RTCCSELECTINGVIDEO"),
    SELECTED_VIDEO("RTCCSELECTEDVIDEO"),
    CANCELLED_VIDEO("RTCCCANCELLEDVIDEO"),
    SEEK_PLAYER("RTCCSEEKPLAYER", "%d"),
    STARTED_PLAYER("RTCCSTARTEDPLAYER"),
    STOP_PLAYER("RTCCSTOPPLAYER"),
    STOPPED_PLAYER("RTCCSTOPPEDPLAYER"),
    RESUME_PLAYER("RTCCRESUMEPLAYER"),
    RESUMED_PLAYER("RTCCRESUMEDPLAYER"),
    PAUSE_PLAYER("RTCCPAUSEPLAYER"),
    PAUSED_PLAYER("RTCCPAUSEDPLAYER"),
    START_SHARE("RTCCSTARTSHARE", "%s"),
    STARTED_SHARE("RTCCSTARTEDSHARE"),
    STOP_SHARE("RTCCSTOPSHARE"),
    STOPPED_SHARE("RTCCSTOPPEDSHARE"),
    PROPOSITION("RTCCPROPOSITION", "%s"),
    MESSAGING("RTCCMSGCHAT", "%s"),
    USB_CAMERA_ENABLE("RTCCUSBCAMERAENABLE"),
    USB_CAMERA_ENABLED("RTCCUSBCAMERAENABLED"),
    USB_CAMERA_DISABLE("RTCCUSBCAMERADISABLE"),
    USB_CAMERA_DISABLED("RTCCUSBCAMERADISABLED"),
    /**
     * Example of the longest match: RTCC_AR_STARTED matches AR_START with value ED and also
     * AR_STARTED by exact length, and the longer AR_STARTED is returned.
     */
    AR_START("RTCC_AR_START", "%s"),
    AR_START_IGNORED("RTCC_AR_START_IGNORED", "%s"),
    AR_STARTED("RTCC_AR_STARTED"),
    AR_STOP("RTCC_AR_STOP"),
    AR_STOPPED("RTCC_AR_STOPPED"),
    AR_POPUP("RTCC_AR_POPUP", "%s"),
    AR_TRACKING("RTCC_AR_TRACKING", "%s"),
    AR_ANCHORS("RTCC_AR_ANCHORS", "%s"),
    AR_UNDO("RTCC_AR_UNDO"),
    AR_RESET("RTCC_AR_RESET"),
    AR_SAVE("RTCC_AR_SAVE"),
    AR_SAVED("RTCC_AR_SAVED", "%s"),
    UHD_SAVE("RTCC_UHD_SAVE"),
    UHD_SAVED("RTCC_UHD_SAVED", "%s"),
    UHD_FAILED("RTCC_UHD_FAILED", "%s"),
    UHD_ASSIGN("RTCC_UHD_ASSIGN", "%s"),
    UHD_ASSIGNED("RTCC_UHD_ASSIGNED", "%s"),
    UHD_DELETE("RTCC_UHD_DELETE", "%s"),
    UHD_DELETED("RTCC_UHD_DELETED", "%s"),
    LIVE_QR_START("RTCC_LIVE_QR_START"),
    LIVE_QR_STARTED("RTCC_LIVE_QR_STARTED"),
    LIVE_QR_DETECTED("RTCC_LIVE_QR_DETECTED", "%s"),
    LIVE_QR_STOP("RTCC_LIVE_QR_STOP"),
    LIVE_QR_STOPPED("RTCC_LIVE_QR_STOPPED"),
    CAPABILITIES_REQUEST("RTCC_CAPABILITIES_REQUEST", "%s"),
    CAPABILITIES_RESPONSE("RTCC_CAPABILITIES_RESPONSE", "%s"),
    CAPABILITIES_UPDATE("RTCC_CAPABILITIES_UPDATE", "%s"),
    CAPABILITIES_CANCEL("RTCC_CAPABILITIES_CANCEL", "%s"),
    SWITCH_REQUEST("RTCC_SWITCH_REQUEST", "%s"),
    SWITCH_ACCEPT("RTCC_SWITCH_ACCEPT", "%s"),
    SWITCH_DECLINE("RTCC_SWITCH_DECLINE", "%s"),
    SWITCH_CANCEL("RTCC_SWITCH_CANCEL", "%s"),
    SWITCH_ACK("RTCC_SWITCHED", "%s"),

    /**
     * VIDEO_ANNOTATION's one-byte base lies inside every prefix, so startWith compares nothing for
     * it. Its base being the shortest, it matches any prefixed buffer no other action claims, with
     * the value taken from the second byte on.
     */
    VIDEO_ANNOTATION("@", "%s");


    /**
     * Out-parameter for the decoders. They write the text after the matched base, or null for an
     * action without parameter. They leave it untouched when nothing matches, so a reused holder
     * can still hold an older value.
     */
    public static final class ParameterHolder {
        public String value;
    }

    /**
     * Leading markers valueOf accepts, tried in list order; findPrefix returns the first one that
     * fits.
     */
    private static final LinkedList<byte[]> prefixes = new LinkedList<>();
    /**
     * Only marker outOfBandValueOf accepts; it holds the same bytes as the list's first entry.
     */
    private static final byte[] RTCC_PREFIX;
    /**
     * Encoded with the platform default charset; decoders compare raw received bytes against it.
     */
    private final byte[] baseBytes;
    /**
     * Base string joined to the format pattern, for example RTCCZOOMCAMERA%04X. Null marks an
     * action that carries no data and must match a buffer exactly.
     */
    private final String parameter;

    static {
        prefixes.add("RTCC".getBytes());
        prefixes.add("@".getBytes());
        RTCC_PREFIX = "RTCC".getBytes();
    }

    DataChannelAction(String baseString) {
        this.baseBytes = baseString.getBytes();
        this.parameter = null;
    }

    DataChannelAction(String baseString, String parameter) {
        this.baseBytes = baseString.getBytes();
        this.parameter = baseString + parameter;
    }

    /**
     * Sends only the base bytes on the channel taken from the SDK singleton. If that channel is
     * null, sendInBand throws inside safeSend and the result is false.
     */
    public boolean send() {
        if (Scenario.enabled) {
            return false;
        }

        DataChannel dataChannel = Rtcc.instance().dataChannel();

        return safeSend(dataChannel, baseBytes);
    }

    /**
     * Unlike send(), this checks the given channel for null before trying to send.
     */
    public boolean send(DataChannel dataChannel) {
        if (Scenario.enabled) {
            return false;
        }

        return dataChannel != null && safeSend(dataChannel, baseBytes);
    }

    /**
     * Meant for constants with a parameter: a null pattern makes String.format throw
     * NullPointerException before anything is sent.
     */
    public boolean send(Object... parameters) {
        if (Scenario.enabled) {
            // These actions are still sent while a scenario is running
            switch (this) {
                case CAPABILITIES_RESPONSE:
                case CAPABILITIES_UPDATE:
                case MESSAGING:
                case SWITCH_ACCEPT:
                case SWITCH_DECLINE:
                    break;
                default:
                    return false;
            }
        }

        // Extra arguments are ignored. Missing or mistyped ones make String.format throw, and
        // nothing here catches that.
        byte[] bytes = String.format(Locale.US, parameter, parameters).getBytes();

        DataChannel dataChannel = Rtcc.instance().dataChannel();

        return safeSend(dataChannel, bytes);
    }

    /**
     * Same formatting as send(Object...) on a caller-given channel, but with no scenario
     * exceptions: while a scenario runs, nothing is sent.
     */
    public boolean send(DataChannel dataChannel, Object... parameters) {
        if (Scenario.enabled) {
            return false;
        }

        byte[] bytes = String.format(Locale.US, parameter, parameters).getBytes();

        return dataChannel != null && safeSend(dataChannel, bytes);
    }


    /**
     * Decodes a received buffer that starts with either marker. Returns null for a null buffer,
     * for one that is not a marker followed by at least one more byte, or for one no action
     * matches. holder must be non-null once a match is found. Example: RTCCZOOMCAMERA0010 yields
     * ZOOM_CAMERA with value 0010, and a bare RTCCSTOPMUTE yields STOP_MUTE with an empty value.
     */
    public static DataChannelAction valueOf(byte[] bytes, ParameterHolder holder) {
        if (bytes == null) {
            return null;
        }

        //Find prefix
        byte[] prefix = findPrefix(bytes);

        if (prefix == null) {
            return null;
        }

        // The marker bytes were already compared, so startWith checks each base only from this
        // offset on.
        int prefixLength = prefix.length;
        DataChannelAction match = null;

        // A parameterized action matches any buffer that starts with its base, so the longest
        // matching base wins: "RTCCOCRSUCCESS" is OCR_SUCCESS, not OCR with "SUCCESS". Among equal
        // bases the first declared wins.
        for (DataChannelAction action : DataChannelAction.values()) {
            boolean markerCheck = (action.parameter != null);

            // Actions without parameter must match the whole buffer
            boolean sizeCheck = markerCheck || (bytes.length == action.baseBytes.length);

            if (!sizeCheck) {
                continue;
            }

            // Strictly greater keeps the earlier constant on a tie. holder.value is rewritten on
            // each improvement, so it ends with the winner's text.
            if (startWith(bytes, action.baseBytes, prefixLength)
                    && (match == null || action.baseBytes.length > match.baseBytes.length)) {
                holder.value = markerCheck ?
                        new String(bytes, action.baseBytes.length, (bytes.length - action.baseBytes.length)) :
                        null;

                match = action;
            }
        }

        return match;
    }

    /**
     * Same longest-base scan as valueOf, but only for buffers that begin with RTCC and are longer
     * than it; a buffer starting with @ returns null.
     */
    public static DataChannelAction outOfBandValueOf(byte[] bytes, ParameterHolder holder) {
        if (bytes == null || bytes.length <= RTCC_PREFIX.length) {
            return null;
        }

        for (int i = 0; i < RTCC_PREFIX.length; ++i) {
            if (RTCC_PREFIX[i] != bytes[i]) {
                return null;
            }
        }

        int prefixLength = RTCC_PREFIX.length;
        DataChannelAction match = null;

        for (DataChannelAction action : DataChannelAction.values()) {
            boolean markerCheck = (action.parameter != null);

            // Actions without parameter must match the whole buffer
            boolean sizeCheck = markerCheck || (bytes.length == action.baseBytes.length);

            if (!sizeCheck) {
                continue;
            }

            if (startWith(bytes, action.baseBytes, prefixLength)
                    && (match == null || action.baseBytes.length > match.baseBytes.length)) {
                holder.value = markerCheck ?
                        new String(bytes, action.baseBytes.length, (bytes.length - action.baseBytes.length)) :
                        null;

                match = action;
            }
        }

        return match;
    }

    /**
     * Compares bytes from startIndex up to the base's length and relies on the earlier prefix
     * check for the bytes before. A buffer shorter than the base fails. When startIndex is not
     * below the base length, the loop is empty and the result is true.
     */
    private static boolean startWith(byte[] buffer, byte[] bytes, int startIndex) {
        if (buffer == null || bytes == null) {
            return false;
        }

        int bufferLength = buffer.length;
        int bytesLength = bytes.length;

        if (bufferLength < bytesLength) {
            return false;
        }

        for (int i = startIndex; i < bytesLength; ++i) {
            if (buffer[i] != bytes[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the shared prefix array itself; callers use only its length.
     */
    private static byte[] findPrefix(byte[] buffer) {
        for (byte[] prefix : prefixes) {
            if (checkPrefix(buffer, prefix)) {
                return prefix;
            }
        }

        return null;
    }

    /**
     * The buffer must be strictly longer than the prefix, so a buffer that is just RTCC or just @
     * has no prefix and decodes to null.
     */
    private static boolean checkPrefix(byte[] buffer, byte[] prefix) {
        if (buffer.length <= prefix.length) {
            return false;
        }

        for (int i = 0; i < prefix.length; ++i) {
            if (prefix[i] != buffer[i]) {
                return false;
            }
        }

        return true;
    }


    /**
     * Any exception from sending, including one from a null channel, is printed and reported as
     * false, so callers only ever see the boolean.
     */
    private static boolean safeSend(DataChannel dataChannel, byte[] bytes) {
        try {
            return dataChannel.sendInBand(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
