/*
 * Declares the static native entry points that the Java side calls through JNI. It holds no state
 * and no Java logic, so the behavior of each method is in the native library. The methods are
 * grouped by area: connection and authentication, audio, call media and data channels, user
 * presence and ACD, meeting points, and app lifecycle. Other classes in the package reach them
 * through static imports, often behind small interfaces such as AcdManager.AcdBackend,
 * MeetingPoint.MeetingPointControl and Participant.ParticipantControl.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Jni {

    // Rtcc API

    native static void nSetStartupDetails(String appId, String uid, String sid);

    native static void nSetDisplayName(String displayName);

    native static void nSetOssData(String platform, String platformVersion);

    /**
     * Passes the Rtcc object itself to native code, along with the host, port and proxy integers
     * and the tls and acd flags.
     */
    native static void nConnect(Rtcc rtcc, int host, int port, int proxy, boolean tls, boolean acd);

    native static void nDisconnect();

    native static void nBrutalDisconnect();

    native static void nDisconnectEnd();

    native static String nGetUid();

    native static String nGetSid();

    native static String nGetRealtimePlatformName();

    native static void nAuthenticateInternal(String appId, String sid, int callTimeoutSeconds,
            int idleTimeoutSeconds);

    native static void nAuthenticateSixDigits(String code, String pin, String displayname,
            int callTimeoutSeconds,
            int idleTimeoutSeconds);

    native static void nAuthenticateExternal(String token, String accessKey, String displayname,
            int callTimeoutSeconds,
            int idleTimeoutSeconds);

    // Media

    native static void nStartAudio(int recSampleRate, int playSampleRate);

    native static void nStopAudio();

    native static void nMuteRecording(boolean enabled);

    native static void nMutePlaying(boolean enabled);

    // Call

    native static Frame nCallGetVideoFrame(FrameCache cache);

    native static Frame nCallGetShareFrame(FrameCache cache);

    native static Frame nCallGetProgressivexFrame(FrameCache cache);

    native static Call.QualityIndicator nGetCallQualityIndicator();

    /**
     * The byte array and ByteBuffer variants take the same width, height and rotation as the
     * Bitmap variant, plus the initialNANDSep and finalNANDSep integers.
     */
    native static boolean nSendVideoByteArray(byte[] buf, int width, int height, int rotation,
            int initialNANDSep, int finalNANDSep);

    native static boolean nSendVideoByteBuffer(ByteBuffer buf, int width, int height, int rotation,
            int initialNANDSep, int finalNANDSep);

    native static boolean nSendVideoBitmap(Bitmap bitmap, int width, int height, int rotation);

    native static boolean nDCThumbnailSend(byte[] buf, int width, int height, String mime);

    native static boolean nSendShareBitmap(Bitmap bitmap, int width, int height, int rotation);

    native static boolean nSendShareByteBuffer(ByteBuffer buf, int width, int height, int rotation, int initialNANDSep,
            int finalNANDSep);

    native static boolean nDCShareSend(byte[] buf, int width, int height, int rotation, int initialNANDSep,
            int finalNANDSep);

    native static void nDCShareSendStop(int waitTimeSeconds);

    native static void nSendSharePointer(float x, float y, int action);

    /**
     * Participant calls this from the call backend executor rather than the caller's thread. It
     * passes a ParticipantAction code and the participant's id within the call.
     */
    native static void nSendCallControl(int action, int value);

    native static void nSendParticipantControl(int action, int pid);

    /**
     * In-band data goes as UTF-8 encoded JSON bytes. The out-of-band variant takes raw bytes with
     * a type and a label, and nDataChannelAck reports sent and received counts for a label.
     */
    native static boolean nDataChannelSendInBand(byte[] utf8json);

    native static boolean nDataChannelSendOutOfBand(byte[] buf, int type, String label);

    native static boolean nDataChannelAck(String label, int sent, int received);

    native static Call.StatsHistory nDumpStatsHistory();

    native static ByteBuffer nDumpStats();

    native static long nGetNetworkLatency();


    // User

    native static boolean nPresenceSet(int softstate);

    /**
     * AcdManager.AcdBackend.INSTANCE forwards to this and nAcdCancel, and the booleans become the
     * results of AcdManager.request and AcdManager.cancel.
     */
    native static boolean nAcdRequest(long mask, long value);

    native static boolean nAcdCancel();

    // Meeting Point

    native static void nGetMeetingPoint(String mpid);

    /**
     * MeetingPoint passes a MeetingPointAction code as action, and as uid either null or the uid
     * being accepted.
     */
    native static void nControlMeetingPoint(String mpid, int action, String uid);

    // App

    native static void nSetLoggerLevel(int level);

    native static void nStartRecording(String dir, int width);

    native static void nGoToForeground();

    native static void nGoToBackground();

    /**
     * The only public declaration here. Every other method is package-private and usable only
     * inside net.midanex.sdk.
     */
    public native static boolean nConvertBGR2RGB(Bitmap bitmap);

    native static boolean nCreateCallMirroring();


    native static boolean nCreateCall(String number);

    native static boolean nCreateCallSixDigits(String sixDigits);

    native static boolean nCreateCallExternal(String uri);

    native static boolean nCreateCallHost(String mpid);

    native static boolean nCreateCallAttendee(String mpid);


    native static boolean nSetDeadPartyTimeout(int i);

    native static void nSetNetworkInfo(String type, String ssid);
}
