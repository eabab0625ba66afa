/*
 * Models one member of a call, either the local user or a remote one, and sends control actions
 * such as kick, lock and mute for it. Incoming state is applied through mergeFrom or copyFrom,
 * which both go through updateFields. That method reports whether anything changed, and when the
 * sending-video flag flips it starts or stops the bound VideoSink and drops the cached frame. A
 * VideoSink is attached with setVideoConsumer and held only weakly, and control actions go through
 * ParticipantControl, which hands the native call to the call backend executor. After teardown the
 * participant has detached its sink, dropped its Rtcc and Call, and refuses the guarded public
 * actions.
 */
package net.midanex.sdk;

import static net.midanex.sdk.Jni.nSendParticipantControl;
import static net.midanex.sdk.labels.Preconditions.requireAdmin;
import static net.midanex.sdk.labels.Preconditions.requireCallStatus;
import static net.midanex.sdk.labels.Preconditions.requireRtccStatus;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.ParticipantEvent;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a {@link User} within a {@link Call}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Participant {

    private final static Logger LOG = Logger.getLogger(Logger.Category.PARTICIPANT);

    //----------------------------------------------------------------------------------------------

    /**
     * Participant control codes sent to the native layer.
     */
    enum ParticipantAction {
        /**
         * This class sends only KICK, MUTE, UNMUTE, LOCK_SPEAKER and UNLOCK_SPEAKER. lock() uses
         * the speaker codes, not LOCK and UNLOCK.
         */
        HANDUP(36),
        HANDDOWN(37),
        MUTEALL(38),
        UNMUTEALL(39),
        LOCK(40),
        UNLOCK(41),
        MUTE(42),
        UNMUTE(43),
        DEAFEN(44),
        UNDEAFEN(45),
        KICK(46),
        DEAFENALL(51),
        UNDEAFENALL(52),
        LOCK_SPEAKER(53),
        UNLOCK_SPEAKER(54);

        private final int code;

        ParticipantAction(int sdkCode) {
            this.code = sdkCode;
        }
    }

    /**
     * Unique network identifier of the participant.
     */
    private String uid;

    /**
     * Display name of the participant.
     */
    String displayName;

    /**
     * Participant id within the call
     */
    int id = -1;

    /**
     * If participant is an admin of the call
     */
    boolean admin;

    // muted and deafened are only written by updateFields from incoming state. mute sends a
    // request but does not change them locally.
    boolean muted;

    // Like muted, this flag changes only through updateFields, and this class has no action that
    // sends a deafen request.
    boolean deafened;

    /**
     * Whether the participant is locked.
     */
    private boolean locked;

    public boolean selected;

    /**
     * Consumer rendering the video of this participant
     */
    WeakReference<VideoSink> videoConsumer = new WeakReference<>(null);

    /**
     * If participant is sending video
     */
    final AtomicBoolean sendingVideo = new AtomicBoolean(false);

    /**
     * If participant is talking
     */
    private final AtomicBoolean talking = new AtomicBoolean(false);

    /**
     * Sends participant control actions.
     */
    private final ParticipantControl control = ParticipantControl.INSTANCE;

    // Set only by createMyself. When it is true, setVideoConsumer refuses to bind a sink.
    private boolean myself;

    // rtcc and call are null for participants built by createTemporary and after teardown.
    Rtcc rtcc;

    Call call;

    // Set once by teardown and never reset. After that every public action logs and does nothing.
    private boolean tornDown;

    // constructors ----------------------------------------------------------------------------------------------------------------------------------------

    private Participant() {
        // a participant cannot be created directly
    }

    // id stays -1 here. The local participant's cached frames are keyed by -1 whatever its id is.
    static Participant createMyself(
            @NonNull Rtcc sdk,
            @NonNull Call call,
            boolean admin) {
        Participant p = new Participant();
        p.rtcc = sdk;
        p.call = call;
        p.myself = true;
        p.admin = admin;
        return p;
    }

    // A remote participant starts with only a display name. uid arrives later through copyFrom,
    // and nothing in this class changes id from -1.
    static Participant createRemote(
            @NonNull Rtcc sdk,
            @NonNull Call call,
            @NonNull String displayName) {
        Participant p = new Participant();
        p.rtcc = sdk;
        p.call = call;
        p.displayName = displayName;
        return p;
    }

    //----------------------------------------------------------------------------------------------

    @Keep
    protected static Participant createTemporary(
            int id,
            String uid,
            String displayName,
            boolean deafened,
            boolean muted,
            boolean isAdmin,
            boolean isSendingVideo,
            boolean isTalking,
            boolean isLocked) {
        // Builds a detached snapshot with rtcc and call left null and myself false. mergeFrom and
        // copyFrom read the fields it sets, except id.
        Participant p = new Participant();
        p.id = id;
        p.uid = uid;
        p.displayName = displayName;
        p.deafened = deafened;
        p.muted = muted;
        p.admin = isAdmin;
        p.sendingVideo.set(isSendingVideo);
        p.talking.set(isTalking);
        p.locked = isLocked;
        return p;
    }

    // Returns false and logs once teardown has run. The guarded actions check it first, so later
    // checks never read the null call or rtcc.
    private boolean ensureNotTornDown() {
        if (tornDown) {
            LOG.info("Participant must not be [teardown]");
            return false;
        }
        return true;
    }

    // Stops the sink if it is started, unbinds it, and clears the weak reference. If the sink
    // still reports a participant after onUnbind, a log line is the only response, and the
    // reference is cleared either way. Does nothing when no sink is bound or the sink has been
    // collected.
    private void detachVideoConsumer() {
        VideoSink candidate = videoConsumer.get();
        if (candidate != null) {
            if (candidate.isStarted()) {
                candidate.onStop();
            }
            candidate.onUnbind();
            Participant binded = candidate.participant();
            if (binded != null) {
                LOG.infoFormat("The consumer [%s] should release its participant to avoid leak",
                        candidate);
            }
            videoConsumer.clear();
        }
    }

    // public methods --------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Display name of the participant.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Participant id within the call.
     */
    public int getId() {
        return id;
    }

    /**
     * Specify if this participant is the admin of the call.
     */
    public boolean isAdmin() {
        return admin;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Tells the listeners that this participant was just active, e.g. that a pointer or an
     * annotation came from it, with a ParticipantEvent.
     */
    public void notifyActivity() {
        // Skipped after teardown, when rtcc is null.
        if (ensureNotTornDown()) {
            rtcc.bus.post(new ParticipantEvent(call, this));
        }
    }

    // Video -----------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Indicates if the participant is sending video.
     *
     * @return true if this participant is sending video
     */
    public boolean isSendingVideo() {
        return sendingVideo.get();
    }

    public void kick() {
        LOG.debug("kick()");

        // ensureNotTornDown must stay first. After teardown, call is null and
        // call.getMedia() would throw.
        if (ensureNotTornDown() &&
                requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED) &&
                requireCallStatus(LOG, call, Call.CallStatus.ACTIVE) &&
                requireAdmin(LOG, call.getMedia())) {
            // Sends this participant's call id with the KICK code, asynchronously through the
            // executor.
            control.sendControl(ParticipantAction.KICK, id);
        }
    }

    public void lock(boolean lock) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("lock(%b)", lock);
        }

        // Admin-only. The admin check reads call.getMedia(), not this participant's own admin
        // flag.
        if (ensureNotTornDown() &&
                requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED) &&
                requireCallStatus(LOG, call, Call.CallStatus.ACTIVE) &&
                requireAdmin(LOG, call.getMedia())) {

            // Being already in the requested state only logs, and the request is still sent.
            // locked itself is updated only later, from incoming state, through updateFields.
            if (locked == lock) {
                if (lock) {
                    LOG.info("Participant is already [locked]");
                } else {
                    LOG.info("Participant is not [locked]");
                }
            }

            if (lock) {
                control.sendControl(ParticipantAction.LOCK_SPEAKER, id);
            } else {
                control.sendControl(ParticipantAction.UNLOCK_SPEAKER, id);
            }
        }
    }

    public void mute(boolean mute) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("mute(%b)", mute);
        }

        // Unlike kick and lock, mute has no admin check. As with lock, a redundant request is
        // logged but still sent.
        if (ensureNotTornDown() &&
                requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED) &&
                requireCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {

            if (muted == mute) {
                if (mute) {
                    LOG.info("Participant is already [muted]");
                } else {
                    LOG.info("Participant is not [muted]");
                }
            }

            if (mute) {
                control.sendControl(ParticipantAction.MUTE, id);
            } else {
                control.sendControl(ParticipantAction.UNMUTE, id);
            }
        }
    }

    // Works even after teardown because it skips ensureNotTornDown. Detaching an empty reference
    // does nothing.
    public void releaseVideoConsumer() {
        LOG.debug("releaseVideoConsumer()");
        detachVideoConsumer();
    }

    void teardown() {
        LOG.debugFormat("teardown(%d)", id);
        // The flag is set before rtcc and call are dropped, so the guarded actions stop at
        // ensureNotTornDown instead of reading null fields.
        tornDown = true;
        detachVideoConsumer();
        call = null;
        rtcc = null;
    }

    public String getUid() {
        return uid;
    }

    // internal methods ------------------------------------------------------------------------------------------------------------------------------------

    boolean updateFields(
            String otherDisplayName,
            boolean otherDeafened,
            boolean otherMuted,
            boolean otherAdmin,
            boolean otherIsSendingVideo,
            boolean otherIsTalking,
            boolean otherLocked) {

        // Computed from the old values before any field is written. For example, when only talking
        // differs, change is true.
        boolean change = (!TextUtils.equals(displayName, otherDisplayName))
                || (deafened != otherDeafened)
                || (muted != otherMuted)
                || (admin != otherAdmin)
                || (sendingVideo.get() != otherIsSendingVideo)
                || (talking.get() != otherIsTalking)
                || (locked != otherLocked);

        if (!TextUtils.equals(displayName, otherDisplayName)) {
            displayName = otherDisplayName;
        }

        if (deafened != otherDeafened) {
            deafened = otherDeafened;
        }

        if (muted != otherMuted) {
            muted = otherMuted;
        }

        if (admin != otherAdmin) {
            admin = otherAdmin;
        }

        // compareAndSet(!new, new) succeeds only when the stored flag differs from the new value,
        // so the sink is started or stopped only on a real flip. For example, false then true
        // starts it, and true then true does nothing.
        boolean sendingUpdated = sendingVideo.compareAndSet(!otherIsSendingVideo,
                otherIsSendingVideo);
        if (sendingUpdated) {
            VideoSink candidate = videoConsumer.get();
            if (candidate != null) {
                // sendingVideo already holds the new value, so true here means video has just
                // started.
                if (sendingVideo.get()) {
                    candidate.onStart();
                } else {
                    candidate.onStop();
                    // frames of the local participant are stored under -1
                    call.frameFetcher.videoCache
                            .remove((this == call.getMedia().getLocalParticipant() ? -1 : id));
                }
            }
        }

        // Talking needs no flip handling, so it is written outright.
        talking.set(otherIsTalking);

        if (locked != otherLocked) {
            locked = otherLocked;
        }

        return change;
    }

    // Copies the observable state but not uid or id, and returns whether anything changed. It
    // locks only this participant, not that.
    synchronized boolean mergeFrom(@NonNull Participant that) {
        return updateFields(
                that.displayName,
                that.deafened,
                that.muted,
                that.admin,
                that.sendingVideo.get(),
                that.talking.get(),
                that.locked);
    }

    // Like mergeFrom, but also takes uid and discards the change flag.
    synchronized void copyFrom(@NonNull Participant that) {
        uid = that.uid;
        updateFields(
                that.displayName,
                that.deafened,
                that.muted,
                that.admin,
                that.sendingVideo.get(),
                that.talking.get(),
                that.locked);
    }

    public VideoSink getVideoConsumer() {
        return videoConsumer.get();
    }

    @Override
    public String toString() {
        return "Participant{"
                + ", id=" + id
                + ", uid='" + uid + '\''
                + ", displayName='" + displayName + '\''
                + ", isAdmin=" + admin
                + ", isSendingVideo=" + sendingVideo
                + ", isTalking=" + talking
                + ", isLocked=" + locked
                + ", isDeafened=" + deafened
                + ", isMuted=" + muted
                + '}';
    }

    // Binds a sink to show this participant's video. Passing the sink already bound does nothing,
    // and passing null only detaches the current one. A new sink is released from any previous
    // owner, then bound with onBind, and if video is already flowing it is started and given the
    // last cached frame so it need not wait for the next one.
    public void setVideoConsumer(VideoSink videoConsumer) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("videoConsumer(consumer=%s)", String.valueOf(videoConsumer));
        }

        if (!ensureNotTornDown()) {
            return;
        }

        // The local participant never gets a sink.
        if (myself) {
            LOG.error("[Myself] can't use [VideoConsumer]");
            return;
        }

        VideoSink candidate = this.videoConsumer.get();
        if (candidate == videoConsumer) {
            return;
        }

        detachVideoConsumer();

        if (videoConsumer == null) {
            return;
        }

        // A sink serves one participant at a time. The previous owner is asked to drop it, and if
        // that owner still holds the sink, its detach stops and unbinds it.
        Participant binded = videoConsumer.participant();
        if (binded != null) {
            binded.setVideoConsumer(null);
        }

        videoConsumer.onBind(call, this);
        if (videoConsumer.participant() != this) {
            LOG.infoFormat("The consumer [%s] should save the participant [%s]", videoConsumer,
                    this);
        }

        // The cached frame is looked up under -1 for the local participant and under id otherwise,
        // the same key updateFields removes.
        if (sendingVideo.get()) {
            videoConsumer.onStart();
            // last frame
            Frame frame = call.frameFetcher.videoCache
                    .get((this == call.getMedia().getLocalParticipant() ? -1 : id));
            if (frame != null) {
                videoConsumer.onFrame(frame);
            }
        }

        // Stored last and only weakly. The caller must keep its own strong reference, or the sink
        // may be collected and silently dropped.
        this.videoConsumer = new WeakReference<>(videoConsumer);
    }

    interface ParticipantControl {

        /**
         * Runs the native call on the Call backend executor, so sendControl returns before the
         * request is sent and reports no result. action and id are captured as finals for the
         * Runnable.
         */
        ParticipantControl INSTANCE = new ParticipantControl() {
            @Override
            public void sendControl(final ParticipantAction action, final int id) {
                Call.CallBackend.DEFAULT.executor().execute(new Runnable() {
                    @Override
                    public void run() {
                        nSendParticipantControl(action.code, id);
                    }
                });
            }
        };

        void sendControl(ParticipantAction action, int id);
    }
}
