package net.midanex.sdk;

import static net.midanex.sdk.labels.Preconditions.requireCallExists;
import static net.midanex.sdk.labels.Preconditions.requireCallStatus;
import static net.midanex.sdk.labels.Preconditions.requireRegistrationStatus;
import static net.midanex.sdk.labels.Preconditions.requireRtccStatus;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.midanex.sdk.Call.CallStatus;
import net.midanex.sdk.Rtcc.Status;
import net.midanex.sdk.User.RegistrationStatus;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ParamPattern;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.labels.ExceptionFactory;

/**
 * Sends and receives data to/from endpoint.
 *
 * <p>Data Channel allows to exchange {@code String} and {@code byte[]} data. Payloads must be no
 * bigger than 1536 bytes.</p>
 * <ul>
 *     <li>
 *         <b>{@link #sendInBand(Object)}</b><br/>
 *         Sends data in-band during an active Call.
 *     </li>
 *     <li>
 *         <b>{@link #send(Object, int, String)}</b><br/>
 *         Sends data out-of-band to a uid.
 *     </li>
 *     <li>
 *         <b>{@link #ack(String, int, int)}</b><br/>
 *         Acknowledges an out-of-band message.
 *     </li>
 * </ul>
 * <p>Sending is queued on a background thread, so sending methods return immediately.</p>
 *
 * @see DataChannelOutOfBandEvent
 * @see DataChannelInBandEvent
 */
public class DataChannel {
    /**
     * The 1536-byte limit applies to the encoded bytes, not to the String length.
     */
    private static final Logger logger = Logger.getLogger(Logger.Category.DATA_CHANNEL);
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final Rtcc rtcc;
    private final DataChannelBridge bridge;

    DataChannel(/* @NonNull */ Rtcc rtcc, /* @NonNull */ DataChannelBridge bridge) {
        this.rtcc = rtcc;
        this.bridge = bridge;
    }

    // ---
    // Private assets
    // ---

    private static boolean isPayloadType(Object payload) {
        // toBytes relies on callers checking this first, since any other type silently becomes
        // EMPTY_BYTES.
        return (payload instanceof String) || (payload instanceof byte[]);
    }

    // ---
    // Package local
    // ---

    /**
     * Converts {@code Object} payload to {@code byte[]}, only in case of {@code String or byte[]}
     */
    /* @NonNull */
    static byte[] toBytes(/* @NonNull */ Object payload) {
        if (payload instanceof String) {
            // getBytes() encodes with the platform default charset. toText decodes the same way,
            // so text round-trips only between matching charsets.
            return ((String) payload).getBytes();
        } else if (payload instanceof byte[]) {
            // The caller's array is passed on as is. Changing it before the background send runs
            // changes what is sent.
            return (byte[]) payload;
        } else {
            return EMPTY_BYTES;
        }
    }

    /**
     * Converts {@code Object} payload to {@code text}
     */
    /* Nullable */
    static String toText(/* Nullable */ Object payload) {
        // Used for logging, before the null check, so a null payload logs as null instead of
        // throwing here.
        if (payload == null) {
            return null;
        } else if (payload instanceof byte[]) {
            return new String((byte[]) payload);
        } else {
            return String.valueOf(payload);
        }
    }

    // ---
    // Public assets
    // ---

    /**
     * Sends out-of-band data to a uid.
     *
     * @param payload String or array of byte to be sent
     * @param flag custom integer number
     * @param uid destination endpoint
     * @return <code>true</code> if message has been queued to be sent, <code>false</code>
     * otherwise.
     * @see DataChannelOutOfBandEvent
     */
    public boolean send(/* @NonNull */ Object payload, int flag, /* @NonNull */ String uid) {
        // Logging happens before validation, so rejected payloads are logged too.
        if (logger.isDebugEnabled()) {
            logger.debugFormat("send(payload=%s, id=%d, uid=%s)", toText(payload), flag, uid);
        }
        if (null == payload) {
            throw ExceptionFactory.newNullPointer("[payload] must not be null");
        } else if (!isPayloadType(payload)) {
            throw ExceptionFactory.newIllegalArgument("[payload] type must be String or String[]");
        }
        final byte[] bytes = toBytes(payload);
        // The limit is inclusive: 1536 bytes pass and 1537 throw. A String shorter than 1536
        // characters can still exceed it with multi-byte characters.
        if (bytes.length > 1536) {
            throw ExceptionFactory.newIllegalArgument(String.format(Locale.US,
                    "[payload] length must be in range [0 - %d] but is [%d]",
                    1536, bytes.length));
        }
        // Argument errors throw. State problems such as not connected or not registered return
        // false instead.
        if (null == uid) {
            throw ExceptionFactory.newNullPointer("[uid] must not be null");
        }
        if (!ParamPattern.UID.matches(uid)) {
            throw ExceptionFactory.newIllegalArgument(
                    String.format("[uid] must be [%s] but is [%s]", ParamPattern.UID, uid));
        }

        if (!requireRtccStatus(logger, rtcc, Status.CONNECTED)) {
            return false;
        }
        if (!requireRegistrationStatus(logger, rtcc.user(), RegistrationStatus.REGISTERED)) {
            return false;
        }
        // true means the message was queued, not that it was delivered.
        return bridge.sendOutOfBand(bytes, flag, uid);
    }

    /**
     * Sends in-band data to current active call.
     *
     * @param payload String or array of byte to be sent
     * @return {@code true} in case payload is valid and queued to be sent, {@code false} if there
     * is no active call.
     * @see DataChannelInBandEvent
     */
    public boolean sendInBand(/* @NonNull */ Object payload) {
        if (logger.isDebugEnabled()) {
            logger.debugFormat("sendInBand(payload=%s)", toText(payload));
        }
        if (null == payload) {
            throw ExceptionFactory.newNullPointer("[payload] must not be null");
        } else if (!isPayloadType(payload)) {
            throw ExceptionFactory.newIllegalArgument("[payload] type must be String or String[]");
        }
        final byte[] bytes = toBytes(payload);
        if (bytes.length > 1536) {
            throw ExceptionFactory.newIllegalArgument(String.format(Locale.US,
                    "[payload] length must be in range [0 - %d] but is [%d]",
                    1536, bytes.length));
        }

        if (!requireRtccStatus(logger, rtcc, Status.CONNECTED)) {
            return false;
        }
        // No destination is given: in-band data always goes to the current call.
        final Call call = rtcc.call().getCall();
        if (!requireCallExists(logger, rtcc)) {
            return false;
        }
        // Only an ACTIVE call accepts in-band data.
        if (!requireCallStatus(logger, call, CallStatus.ACTIVE)) {
            return false;
        }
        return bridge.sendInBand(bytes);
    }

    /**
     * Acknowledges an out-of-band message.
     *
     * @param uid destination endpoint
     * @param id message id
     * @param status flag in range [0 - 255]
     * @return {@code true} if the ack has been queued to be sent, {@code false} otherwise.
     * @see DataChannelOutOfBandEvent
     */
    public boolean ack(/* @NonNull */ String uid, int id, int status) {
        if (logger.isDebugEnabled()) {
            logger.debugFormat("ack(uid=%s, id=%d, flag=%d)", uid, id, status);
        }
        if (null == uid) {
            throw ExceptionFactory.newNullPointer("[uid] must not be null");
        }
        if (!ParamPattern.UID.matches(uid)) {
            throw ExceptionFactory.newIllegalArgument(
                    String.format("[uid] must be [%s] but is [%s]", ParamPattern.UID, uid));
        }
        // status must fit one unsigned byte: 0 and 255 pass, while -1 and 256 throw. id is not
        // range-checked.
        if ((status > 0xff) || (status < 0)) {
            throw ExceptionFactory.newIllegalArgument(
                    String.format(Locale.ENGLISH, "[flag] must be in range [0 - 255] but is [%d]", status));
        }

        if (!requireRtccStatus(logger, rtcc, Status.CONNECTED)) {
            return false;
        }
        if (!requireRegistrationStatus(logger, rtcc.user(), RegistrationStatus.REGISTERED)) {
            return false;
        }
        return bridge.ack(uid, id, status);
    }

    // ---
    // Package local
    // ---

    /**
     * Posts a {@link DataChannelAckEvent}.
     */
    synchronized void onAck(int status, int id, /* @NonNull */ String uid) {
        // These callbacks are synchronized on this DataChannel, so only one posts at a time.
        this.rtcc.bus.post(new DataChannelAckEvent(this, status, id, uid));
    }

    /**
     * Posts a {@link DataChannelInBandEvent} for received in-band data.
     */
    synchronized void onInBand(/* @NonNull */ byte[] payload) {
        this.rtcc.bus.post(new DataChannelInBandEvent(this, payload));
    }

    /**
     * Posts a {@link DataChannelOutOfBandEvent} for received out-of-band data.
     */
    synchronized void onOutOfBand(int id, /* @NonNull */ String from, /* @NonNull */ byte[] payload) {
        this.rtcc.bus.post(new DataChannelOutOfBandEvent(this, id, from, payload));
    }

    // ---
    // Bridge
    // ---

    /**
     * JNI calls
     *
     * @see Jni
     */
    interface DataChannelBridge {
        boolean sendInBand(/* @NonNull */ byte[] payload);

        boolean ack(/* @NonNull */ String uid, int id, int status);

        boolean sendOutOfBand(/* @NonNull */ byte[] payload, int flag, /* @NonNull */ String uid);

        /**
         * Default/singleton bridge instance
         */
        /* @NonNull */
        DataChannelBridge INSTANCE = new DataChannelBridge() {
            // A single thread serves all three operations, so sends and acks reach the native
            // layer in submission order.
            private final ExecutorService executor = Executors.newSingleThreadExecutor();

            /** @see Jni#nDataChannelSendInBand(byte[]) */
            @Override
            public boolean sendInBand(final /* @NonNull */ byte[] payload) {
                this.executor.execute(new Runnable() {
                    public void run() {
                        Jni.nDataChannelSendInBand(payload);
                    }
                });
                // Always returns true once the task is queued. The native result is never reported
                // back.
                return true;
            }

            /** @see Jni#nDataChannelAck(String, int, int) */
            @Override
            public boolean ack(final /* @NonNull */ String uid, final int id, final int flag) {
                this.executor.execute(new Runnable() {
                    public void run() {
                        Jni.nDataChannelAck(uid, id, flag);
                    }
                });
                return true;
            }

            /** @see Jni#nDataChannelSendOutOfBand(byte[], int, String) */
            @Override
            public boolean sendOutOfBand(final /* @NonNull */ byte[] payload, final int flag, final /* @NonNull */ String uid) {
                this.executor.execute(new Runnable() {
                    public void run() {
                        Jni.nDataChannelSendOutOfBand(payload, flag, uid);
                    }
                });
                return true;
            }
        };
    }

}
