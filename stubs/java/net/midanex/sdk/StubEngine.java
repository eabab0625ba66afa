package net.midanex.sdk;

/**
 * Stands in for the remote side of the engine stand-in (stubs/native/rtcc.c, built into
 * libRtcc.so): what only a peer, the server or an agent can cause. The natives are exported from
 * that library, so {@link Rtcc#init} must have loaded it first; each acts on the session that the
 * last connect started.
 */
public final class StubEngine {

    private StubEngine() {
    }

    /** The peer uid calls the connected user, who has no call: an inbound call rings. */
    public static native void incomingCall(String uid);

    /** The peer hangs up the current call. */
    public static native void remoteHangup();

    /** The peer of the active call shares its screen at this size, or stops with 0, 0. */
    public static native void remoteShare(int width, int height);

    /** Data from uid out of band, or in band in the active call when uid is null. */
    public static native void remoteData(String uid, byte[] payload);

    /** uid asks to join the meeting point mpid, which the user hosts. */
    public static native void joinRequest(String mpid, String uid, String displayName);

    /** Later ACD requests wait behind ahead callers, then agentUid answers. */
    public static native void acdQueue(int ahead, String agentUid);
}
