package net.midanex.sdk;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.labels.Preconditions;

/**
 * Video module attached to a {@link Call} object.
 *
 * It controls the sending and the receiving of video and holds the {@link VideoProducer} in use.
 */
public class VideoModule {

    private static final Logger LOG = Logger.getLogger(Logger.Category.VIDEO);
    /**
     * These flags are moved by compareAndSet, so repeating an update to the current state changes
     * nothing and posts no event. They can be read without the lock.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private final AtomicBoolean receiving = new AtomicBoolean(false);
    private final Call call;
    private final FrameFetcher videoCallback;
    private final Rtcc rtcc;
    /**
     * Set once by teardown and never cleared. Afterwards, updates are dropped and the public
     * methods return early.
     */
    private boolean torndown;
    /**
     * Held weakly so the module never keeps a producer alive. If the caller drops it, get returns
     * null and the producer is neither stopped nor unbound. It starts as an empty reference, so
     * the field itself is never null.
     */
    private WeakReference<VideoProducer> producer = new WeakReference<>(null);

    VideoModule(Rtcc rtcc, Call call, FrameFetcher videoCallback) {
        this.rtcc = rtcc;
        this.call = call;
        this.videoCallback = videoCallback;
    }

    /**
     * This method returns whether the module is not teardown.
     *
     * @return {@code true} if the module is not teardown, {@code false} otherwise
     */
    private boolean isAlive() {
        if (torndown) {
            LOG.info("VideoModule must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * Stops before unbinding, so a producer never gets onUnbind while still started. After clear,
     * the module holds no producer.
     */
    private void detachProducer() {
        VideoProducer videoProducerTemp = producer.get();
        if (videoProducerTemp != null) {
            if (videoProducerTemp.isStarted()) videoProducerTemp.onStop();
            videoProducerTemp.onUnbind();
            producer.clear();
        }
    }

    /**
     * The profile is stored on the call parameters before the event is posted, so listeners
     * reading the call see the new profile.
     */
    private synchronized void applyProfile(VideoProfile profile) {
        call.getParameters().setVideoProfile(profile);

        rtcc.bus.post(new VideoProfileEvent(call, profile));
    }

    private synchronized void updateReceiving(boolean active, boolean byPassEvent) {
        if (torndown) return;

        // Only proceed when the receiving state actually changes.
        if (!receiving.compareAndSet(!active, active)) return;

        // Resume or pause the native video reception.
        if (active) videoCallback.resumeVideo();
        else videoCallback.pauseVideo();

        // For a non conference call, start or stop the video consumer of the participant.
        if (!call.isConference()) {
            Participant participant = call.getParticipant();
            if (participant != null) {
                VideoSink videoSink = participant.getVideoConsumer();
                if (videoSink != null)
                {
                    // The sink is called only when its own state differs, so a sink already
                    // started elsewhere is not started twice.
                    if (videoSink.isStarted() != active) {
                        if (active) videoSink.onStart();
                        else videoSink.onStop();
                    }
                }
                // The remote participant's sending flag mirrors our receiving state.
                participant.sendingVideo.set(active);
            }
        }

        // Notify the bus unless the caller posts the event itself.
        if (byPassEvent) return;
        rtcc.bus.post(new VideoEvent(call, sending.get(), receiving.get()));
    }

    private synchronized void updateSending(boolean active, boolean byPassEvent) {
        if (torndown) return;

        // Only proceed when the sending state actually changes.
        if (!sending.compareAndSet(!active, active)) return;

        VideoProducer videoProducer = this.producer.get();
        // With no producer the flag still changes. setProducer later starts a newly bound producer
        // if sending is true at that time.
        if (videoProducer != null) {
            if (active) videoProducer.onStart();
            else videoProducer.onStop();
        }

        // Notify the bus unless the caller posts the event itself.
        if (byPassEvent) return;
        rtcc.bus.post(new VideoEvent(call, sending.get(), receiving.get()));
    }

    /**
     * This method returns whether video is being received from the other party.
     *
     * @return <i>true</i> if video is received, <i>false</i> otherwise.
     */
    public boolean isReceiving() {
        return receiving.get();
    }

    /**
     * This method returns whether video is being sent to the other party.
     *
     * @return <i>true</i> if video is sent, <i>false</i> otherwise.
     * @see #getProducer()
     */
    public boolean isSending() {
        return sending.get();
    }

    /**
     * Returns the {@link VideoProducer} object which has been set-up on the module.
     * <p>
     * The object is only held by a weak reference so you must keep a reference to it elsewhere.
     *
     * @return The video producer in use.
     */
    public VideoProducer getProducer() {
        return producer.get();
    }

    /**
     * Set the {@link VideoProducer} that shall be used to send frames.
     * <p>
     * The previous producer is stopped if needed and unbound.
     *
     * @param producer A VideoProducer instance that will send frames ; null shall be set to remove any the producer.
     */
    public synchronized void setProducer(VideoProducer producer) {
        if (LOG.isDebugEnabled())
            LOG.debugFormat("producer(%s)", String.valueOf(producer));

        if (!isAlive()) return;
        // Same producer: nothing to do.
        if (this.producer.get() == producer) return;

        // The old producer is stopped and unbound before the new one binds. Passing null only
        // removes the old one.
        detachProducer();
        if (producer == null) return;
        // Bind comes before start, and a new producer starts at once when video is already being
        // sent.
        producer.onBind(call, call.videoSink);
        if (sending.get()) producer.onStart();

        this.producer = new WeakReference<>(producer);
    }

    /**
     * This method detachs the current producer.
     *
     * @see #setProducer(VideoProducer)
     */
    public void releaseProducer() {
        LOG.debug("releaseProducer()");

        detachProducer();
    }

    /**
     * This method must be used to start the sending of video to the other party.
     * <p>
     * It sends a start video control for the call.
     *
     * @see #stop()
     */
    public void start() {
        LOG.debug("start()");
        if (!isAlive()) return;

        // Only the control is sent here; sending changes only through setSending or setVideoState.
        // A start while already sending is logged, but the control is still sent.
        if (!Preconditions.requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) return;
        if (!Preconditions.requireCallStatus(LOG, call, Call.CallStatus.ACTIVE)) return;
        if (sending.get())
            LOG.info("Call is already [sending] video");

        call.backend.sendControl(Call.ControlCommand.STARTVIDEO, call.callId);
    }

    /**
     * This method must be used to stop the sending of video to the other party.
     * <p>
     * It sends a stop video control for the call.
     *
     * @see #start()
     */
    public void stop() {
        LOG.debug("stop()");
        if (!isAlive()) return;

        if (!Preconditions.requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) return;
        if (!Preconditions.requireCallStatus(LOG, call, Call.CallStatus.ACTIVE)) return;
        // As in start, a stop while not sending is logged, and the control is still sent.
        if (!sending.get())
            LOG.info("Call must be [sending] video");

        call.backend.sendControl(Call.ControlCommand.STOPVIDEO, call.callId);
    }

    /**
     * This method teardown the module from the call reference.
     *
     */
    void teardown() {
        // The flag is set first, then the producer is detached. From here on, setProducer, start,
        // stop and the state updates do nothing, and nothing clears the flag.
        torndown = true;
        detachProducer();
    }

    /**
     * This method updates the video profile of the call.
     *
     * @param profileId Profile identifier
     */
    synchronized void setProfileId(int profileId) {
        // Profile ids map as follows: -1 QCIF, 0 QVGA, 1 VGA, 2 WVGA, 3 HD_720. Any other id falls
        // back to VGA.
        switch (profileId) {
            case 0:
                applyProfile(VideoProfile.QVGA);
                break;

            case 1:
                applyProfile(VideoProfile.VGA);
                break;

            case 2:
                applyProfile(VideoProfile.WVGA);
                break;

            case 3:
                applyProfile(VideoProfile.HD_720);
                break;

            case -1:
                applyProfile(VideoProfile.QCIF);
                break;

            default:
                applyProfile(VideoProfile.VGA);
                break;
        }
    }

    /**
     * This method updates the reception state of the video module.
     *
     * @param active The state
     */
    synchronized void setReceiving(boolean active) {
        updateReceiving(active, false);
    }

    /**
     * This method updates the sending state of the video module.
     *
     * @param active The state
     */
    synchronized void setSending(boolean active) {
        updateSending(active, false);
    }

    /**
     * This method updates the send and the receive state of the video module.
     *
     * @param active The state
     */
    synchronized void setVideoState(boolean active) {
        // Each update skips its own event, and one event then carries both flags. It is posted
        // even when neither state changed or the module is torn down.
        updateSending(active, true);
        updateReceiving(active, true);

        rtcc.bus.post(new VideoEvent(call, sending.get(), receiving.get()));
    }

    public enum VideoProfile {
        /**
         * QCIF: 176x144.
         */
        QCIF(176, 144),
        /**
         * QVGA: 320x240.
         */
        QVGA(320, 240),
        /**
         * VGA: 640x480.
         */
        VGA(640, 480),
        /**
         * WVGA: 854x480.
         */
        WVGA(854, 480),
        /**
         * HD_720: 1280x720.
         */
        HD_720(1280, 720);

        public final int width;
        public final int height;

        VideoProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A camera source which can be used to capture images.
     *
     */
    public static class CameraSource implements Parcelable {
        /**
         * Resolved once when the class loads. Each is null when no camera faces that way; with
         * several matches, the lowest index wins.
         */
        public static final CameraSource BACK = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        public static final CameraSource FRONT = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        /**
         * The identifier.
         *
         */
        public final int id;
        /**
         * The facing.
         *
         */
        public final int facing;
        /**
         * The orientation.
         *
         */
        public final int orientation;

        /**
         * The protected constructor.
         *
         * @param id          The identifier
         * @param facing      The facing
         * @param orientation The orientation
         */
        protected CameraSource(int id, int facing, int orientation) {
            this.id = id;
            this.facing = facing;
            this.orientation = orientation;
        }

        /**
         * A camera whose info cannot be read is skipped, and the search goes on.
         */
        private static CameraSource findCamera(int facing) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                try {
                    Camera.getCameraInfo(i, info);

                    if (info.facing == facing)
                        return new CameraSource(i, info.facing, info.orientation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * This method returns the first available camera.
         *
         * @return The first available camera or {@code null} if none could not be found.
         */
        public static CameraSource getDefaultCamera() {
            // Returns camera 0 whatever its facing. Unlike findCamera, this does not catch a
            // failure reading the camera's info.
            CameraSource source = null;
            int camerasCount = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();

            if (camerasCount == 0)
                return source;

            Camera.getCameraInfo(0, info);
            source = new CameraSource(0, info.facing, info.orientation);

            return source;
        }

        /**
         * This method indicates whether or not the camera source is back.
         *
         * @return {@code true} if the camera is back, {@code false} otherwise
         */
        public boolean isBack() {
            return facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        /**
         * This method indicates whether or not the camera source is front.
         *
         * @return {@code true} if the camera is front, {@code false} otherwise
         */
        public boolean isFront() {
            return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("CameraSource{");
            sb.append("id=").append(id);
            // Facing 1, CAMERA_FACING_FRONT, prints as front; every other value prints as back.
            sb.append(", facing=").append(facing == 1 ? "front" : "back");
            sb.append(", orientation=").append(orientation);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order id, facing, orientation must match the reads in
            // CameraSource(Parcel).
            dest.writeInt(this.id);
            dest.writeInt(this.facing);
            dest.writeInt(this.orientation);
        }

        protected CameraSource(Parcel in) {
            this.id = in.readInt();
            this.facing = in.readInt();
            this.orientation = in.readInt();
        }

        public static final Parcelable.Creator<CameraSource> CREATOR = new Parcelable.Creator<CameraSource>() {
            @Override
            public CameraSource createFromParcel(Parcel source) {
                return new CameraSource(source);
            }

            @Override
            public CameraSource[] newArray(int size) {
                return new CameraSource[size];
            }
        };
    }
}
