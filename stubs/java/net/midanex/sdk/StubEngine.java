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

    /** The peer of the active call sends a progressive picture, frame after frame, or stops. */
    public static native void remoteProgressive(boolean on);

    /** The engine flags the current call (0x200: low bandwidth, the call is muted). */
    public static native void callFlags(int flags);

    /** The peer hangs up the current call. */
    public static native void remoteHangup();

    /** The peer of the active call shares its screen at this size, or stops with 0, 0. */
    public static native void remoteShare(int width, int height);

    /** Data from uid out of band, or in band in the active call when uid is null. */
    public static native void remoteData(String uid, byte[] payload);

    /** Out-of-band data from uid under the message id given (the server sends propositions as 1337). */
    public static native void serverData(String uid, int id, byte[] payload);

    /** uid asks to join the meeting point mpid, which the user hosts. */
    public static native void joinRequest(String mpid, String uid, String displayName);

    /** uid (named name) hosts the meeting point mpid elsewhere: a join of it gets uid's answer. */
    public static native void remoteHost(String mpid, String uid, String displayName);

    /** The network drops (the connected user loses the engine, the call stays), or comes back. */
    public static native void network(boolean up);

    /** The in-band payloads the peer of the call got since the last look, oldest first. */
    public static native byte[][] peerReceived();

    /** The thumbnail (JPEG) the peer of the call got under the picture's uuid, or null. */
    public static native byte[] peerThumbnail(String uuid);

    /** uid's presence changes to value: a single update. */
    public static native void presence(String uid, int value);

    /** The engine sends a roster: each uid's value, one callback each (index of total). */
    public static native void roster(String[] uids, int[] values);

    /** Later ACD requests wait behind ahead callers, then agentUid answers. */
    public static native void acdQueue(int ahead, String agentUid);
}
