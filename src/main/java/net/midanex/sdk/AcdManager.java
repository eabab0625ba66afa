package net.midanex.sdk;

import static net.midanex.sdk.Jni.nAcdCancel;
import static net.midanex.sdk.Jni.nAcdRequest;
import static net.midanex.sdk.labels.Preconditions.requireRegistrationStatus;
import static net.midanex.sdk.labels.Preconditions.requireRtccStatus;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;

/**
 * Manages Automatic Call Distribution (ACD) requests.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AcdManager {

    private final static Logger LOG = Logger.getLogger(Logger.Category.ACD);

    private final AcdBackend backend;

    private final Rtcc rtcc;

    // null when no request exists. It is created by request, or created lazily by onQueue and
    // onReady.
    private AcdRequest request;

    AcdManager(@NonNull Rtcc rtcc, @NonNull AcdBackend backend) {
        this.rtcc = rtcc;
        this.backend = backend;
    }

    /**
     * Cancels the active ACD request.
     *
     * @return the result of the cancellation, false if the initial conditions are not met
     */
    @CheckResult
    public boolean cancel() {
        LOG.debug("cancel()");

        // step 1: check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!requireRegistrationStatus(LOG, rtcc.user(), User.RegistrationStatus.REGISTERED)) {
            return false;
        }

        // The request is marked cancelled before backend.cancel is called, and stays marked even
        // if that call returns false. It is not cleared here.
        if (request != null) {
            request.cancelled = true;
        }

        // step 2: send the cancellation
        return backend.cancel();
    }

    /**
     * Marks the current request as cancelled and clears it.
     */
    void clearRequest() {
        // Objects already handed out through getRequest or events keep reporting cancelled after
        // they are dropped here.
        if (request != null) {
            request.cancelled = true;
            request = null;
        }
    }

    /**
     * Provides access to the current pending request.
     *
     * @return current pending request <code>null</code> if no active ACD request
     */
    @Nullable
    @CheckResult
    public AcdRequest getRequest() {
        return request;
    }

    /**
     * Updates the queue position of the request and posts an {@link AcdQueueEvent}.
     *
     * @param index position in the queue
     * @param length of the current queue
     */
    void onQueue(int index, int length) {
        // Queue and ready notifications can arrive without a prior request call. A fresh request
        // is created so the posted event never carries null.
        if (this.request == null) {
            this.request = new AcdRequest();
        }
        this.request.index = index;
        this.request.length = length;
        // The same mutable AcdRequest is posted every time, so listeners holding it see later
        // updates.
        rtcc.bus().post(new AcdQueueEvent(this.request));
    }

    /**
     * Marks the request as ready and posts an {@link AcdReadyEvent}.
     *
     * @param uid of the assigned partner
     */
    void onReady(String uid) {
        if (this.request == null) {
            this.request = new AcdRequest();
        }
        this.request.ready = true;
        this.request.uid = uid;
        rtcc.bus().post(new AcdReadyEvent(this.request));
    }

    /**
     * Makes an Automatic Call Distribution request. Its progress is reported through
     * {@link AcdQueueEvent} and {@link AcdReadyEvent}.
     *
     * @param mask to determine the endpoint
     * @param value for mask
     * @return <code>true</code> when the request is sent to the server, <code>false</code> otherwise
     */
    @CheckResult
    public boolean request(long mask, long value) {
        LOG.debugFormat("request(mask=%d, value=%d)", mask, value);

        // step 1: check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!requireRegistrationStatus(LOG, rtcc.user(), User.RegistrationStatus.REGISTERED)) {
            return false;
        }

        // The previous request is marked cancelled even if the new native request then fails. The
        // new request is set before the native call, so notifications that arrive during the call
        // update it.
        clearRequest();
        request = new AcdRequest();
        if (!backend.request(mask, value)) {
            clearRequest();
            return false;
        }
        return true;
    }

    // backend ---------------------------------------------------------------------------------------------------------------------------------------------

    interface AcdBackend {

        /**
         * Forwards straight to the native calls. AcdManager takes the backend as a constructor
         * argument, so another implementation can be supplied.
         */
        AcdBackend INSTANCE = new AcdBackend() {

            @Override
            public boolean request(long mask, long value) {
                return nAcdRequest(mask, value);
            }

            @Override
            public boolean cancel() {
                return nAcdCancel();
            }
        };

        boolean request(long mask, long value);

        boolean cancel();
    }

    /**
     * Holder of pending requests to acd.
     *
     * @see AcdQueueEvent
     */
    public static class AcdRequest {

        /**
         * Set when the request gets cancelled.
         */
        private boolean cancelled;

        /**
         * Ready to start a call? If false means you are still waiting on queue.
         */
        private boolean ready;

        private int index;

        private int length;

        private String uid;

        /**
         * The index (position) of your place in the queue.
         *
         * @return index
         */
        public int getIndex() {
            return index;
        }

        /**
         * If request as been cancelled.
         *
         * @return true if the request was cancelled
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * If the request is ready.
         * <p>
         * {@link AcdReadyEvent}
         *
         * @return true if you are ready to call
         */
        public boolean isReady() {
            return ready;
        }

        /**
         * The length of the queue.
         * <p>
         * {@link AcdQueueEvent}
         *
         * @return the length of the waiting queue.
         */
        public int getLength() {
            return length;
        }

        @Override
        public String toString() {
            return "Request{"
                    + "index=" + index
                    + ", length=" + length
                    + ", cancelled=" + cancelled
                    + ", ready=" + ready
                    + ", uid='" + uid + '\''
                    + '}';
        }
    }
}
