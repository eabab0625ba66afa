package net.midanex.sdk;

import android.util.SparseArray;

import java.util.Locale;

import net.midanex.sdk.Call.CallType;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;

/**
 * @see #getParticipantList()
 */
public class ParticipantManager {
    private static final Logger logger = Logger.getLogger(Logger.Category.CONFERENCE);

    private final Rtcc rtcc;
    private final Call call;

    /**  Remote participants by id */
    final SparseArray<Participant> participants;
    /**  Every other participants except the local one */
    private /* @NonNull */ Participant[] participantList;
    /**  Represents the local participant */
    /* @NonNull */ Participant localParticipant;
    /**  First participant of the current list, if any */
    /* Nullable */ Participant floorHolder;

    /* @NonNull */ final RecordingModule floorController;

    /**
     * The local participant is marked host only for CONFERENCE_HOST calls. participantList starts
     * empty, never null.
     */
    ParticipantManager(/* @NonNull */ Rtcc rtcc, /* @NonNull */ Call call, /* @NonNull */ ParticipantBridge bridge) {
        this.participants = new SparseArray<>();
        this.participantList = new Participant[0];

        this.rtcc = rtcc;
        this.call = call;
        this.floorController = new RecordingModule(this.rtcc, this.call, RecordingModule.RecordingStarter.DEFAULT);

        this.localParticipant = Participant.createMyself(rtcc, call, call.getType() == CallType.CONFERENCE_HOST);
    }

    public Participant getFloorHolder() {
        return floorHolder;
    }

    // ---
    // Package local
    // ---

    /**
     * Reorders the participant list from the given participant ids, local id included.
     */
    synchronized void updateFloor(/* @NonNull */ int[] floorByOriginalIds) {
        // The floor must hold every remote id plus the local one. For example, 3 remote
        // participants need 4 ids.
        if (floorByOriginalIds == null || floorByOriginalIds.length == 0) {
            logger.error("Floor invalid");
            return;
        } else if (this.participants.size() + 1 != floorByOriginalIds.length) {
            // safeguard
            logger.error(String.format(Locale.US, "Floor length {%d} mismatch with number of participants in " +
                    "conference {%d}", floorByOriginalIds.length, this.participants.size() + 1));
            return;
        }

        final int localId = this.localParticipant.id;
        final Participant[] newList = new Participant[floorByOriginalIds.length - 1];
        // local id is skipped, so use a separate cursor
        int cursor = 0;
        // The local id is skipped. Any id missing from participants aborts the update, so the
        // previous list and floor holder stay in effect.
        for (int speakerId : floorByOriginalIds) {
            if (speakerId != localId) {
                Participant p = this.participants.get(speakerId);
                if (p == null) {
                    logger.error("Floor contains an unknown participant id:" + speakerId);
                    return;
                }
                newList[cursor] = p;
                cursor++;
            }
        }
        // update local floor
        this.participantList = newList;
        // The first remote entry of the new order becomes the floor holder. An empty list clears
        // it.
        this.floorHolder = (newList.length == 0) ? null : newList[0];

        this.rtcc.bus.post(new FloorEvent(this.call, this.participantList));
    }

    /**
     * <p>Updates the flags of the local or a remote participant by id.</p>
     */
    synchronized void updateParticipant(int originalId, boolean muted, boolean clientMuted,
                                        boolean ranking, boolean transcription, boolean deafened, boolean sending) {
        Participant p;
        // search by id and refresh participant data
        if (this.localParticipant.getId() == originalId) {
            p = this.localParticipant;
        } else {
            p = this.participants.get(originalId);
        }
        if (p == null) {
            return;
        }
        // The display name is passed back unchanged. Flags are recomputed and an event posted only
        // when updateFields reports a change.
        boolean updateTriggered = p.updateFields(p.displayName/* unchanged */, muted, clientMuted, ranking,
                transcription, deafened, sending);
        if (updateTriggered) {
            boolean cumulativeMute = true;
            boolean cumulativeDeaf = true;
            boolean videoCounter = false;
            // Continuously sets to false as soon as any of the conditions fail.
            if (cumulativeMute) { cumulativeMute = localParticipant.muted; }
            if (cumulativeDeaf) { cumulativeDeaf = localParticipant.deafened; }
            for (int i = 0; i < this.participants.size(); i++) {
                Participant scan = this.participants.valueAt(i);
                if (cumulativeMute) { cumulativeMute = scan.muted;}
                if (cumulativeDeaf) { cumulativeDeaf = scan.deafened;}
                // videoCounter is true if any remote participant sends video. The local
                // participant is not counted.
                videoCounter|= scan.isSendingVideo();
            }

            this.rtcc.bus.post(new ParticipantEvent(this.call, p));

            // Recompute video rendering
            if (call.video.isReceiving() != videoCounter) {
                // new state
                call.video.setReceiving(videoCounter);
            }
        }
    }

    /**
     * Update {@link #participants} list
     *
     * <p>Load array structure into {@link #participants} and exposes list by constructing new
     * {@link #participantList}
     *
     * @param localId local participant id
     * @param genericList aggregated data, containing list + local
     */
    synchronized void updateParticipants(int localId, /* @NonNull */ Participant[] genericList) {
        // The local id is taken only while it is still -1. Later localId values are ignored.
        if (this.localParticipant.id == -1) {
            this.localParticipant.id = localId;
        }

        // A null or empty list changes nothing: remote participants are kept and no event is
        // posted.
        if (genericList == null || genericList.length == 0) {
            return;
        }

        final int participantsNum = genericList.length;
        // populate new list
        int cursor = 0;
        // genericList must contain the local participant exactly once. Otherwise the remote
        // entries do not match the size of newList.
        Participant[] newList = new Participant[genericList.length - 1];
        // flags combined across the whole participants
        boolean cumulativeMute = true;
        boolean cumulativeDeaf = true;
        boolean videoCounter = false;
        for (int i = 0; i < participantsNum; i++) {
            Participant p = genericList[i];
            // upsert-logic
            Participant scan = this.participants.get(p.id);
            if (scan == null) {
                // insert item
                if (p.id == this.localParticipant.id) {
                    this.localParticipant.copyFrom(p);
                    this.localParticipant.selected = true;
                    if (cumulativeMute) { cumulativeMute = this.localParticipant.muted; }
                    if (cumulativeDeaf) { cumulativeDeaf = this.localParticipant.deafened; }
                    continue;
                }
                p.rtcc = this.rtcc;
                p.call = this.call;
                // selected marks entries seen in this update. The sweep below removes unmarked
                // entries and clears the mark on the rest.
                p.selected = true;
                this.participants.append(p.id, p);
                newList[cursor] = p;
                cursor++;
                if (cumulativeMute) { cumulativeMute = p.muted; }
                if (cumulativeDeaf) { cumulativeDeaf = p.deafened; }
                videoCounter|= p.isSendingVideo();
            } else {
                // map incoming participant against existing one
                scan.mergeFrom(p);
                scan.selected = true;
                newList[cursor] = scan;
                cursor++;
                if (cumulativeMute) { cumulativeMute = scan.muted; }
                if (cumulativeDeaf) { cumulativeDeaf = scan.deafened; }
                videoCounter|= scan.isSendingVideo();
            }
        }
        // remove participants that are no longer listed
        for (int i = 0; i < this.participants.size(); ) {
            Participant scan = this.participants.valueAt(i);
            if (scan.selected) {
                i++;
                scan.selected = false;
                continue;
            }
            logger.debugFormat("Removing participant id:%d uid:%s", scan.id, scan.getUid());
            scan.teardown();
            this.participants.remove(scan.id);
            // The removed participant's view is dropped along with the map entry.
            this.call.frameFetcher.videoCache.remove(scan.id);
        }

        // apply changes
        this.participantList = newList;
        this.floorHolder = (newList.length == 0) ? null : newList[0];

        // notify with remote participants only
        this.rtcc.bus.post(new ParticipantsEvent(this.call, this.participantList));

        // Recompute video rendering
        if (call.video.isReceiving() != videoCounter) {
            // new state
           call.video.setReceiving(videoCounter);
        }
    }

    // ---
    // Public assets
    // ---

    /**
     * Local {@link Participant}
     *
     * @return local/myself {@link Participant }
     */
    public /* @NonNull */ Participant getLocalParticipant() {
        return localParticipant;
    }

    /**
     * {@link Participant} view
     *
     * @param id original id of that user
     * @return a {@link Participant} or null if not found
     */
    public /* Nullable */ Participant getParticipant(int id) {
        return this.participants.get(id);
    }

    /**
     * Participants list
     *
     * <p>Array containing the remote {@link Participant}s. Local {@link Participant} is not included</p>
     *
     * @return {@link Participant} list
     */
    public /* @NonNull */ Participant[] getParticipantList() {
        return this.participantList;
    }

    /**
     * @return the {@link RecordingModule} of this conference
     */
    public /* @NonNull */ RecordingModule getFloorController() {
        return floorController;
    }

    /**
     * Clears this object
     */
    void clear() {
        // stop the controller
        this.floorController.teardown();
        // unregister each participant
        for (int i = 0; i < this.participants.size(); i++) {
            this.participants.valueAt(i).teardown();
        }
        // wipe map
        this.participants.clear();
        this.participantList = new Participant[0];
        // reset floor holder
        if (this.floorHolder != null) {
            this.floorHolder = null;
        }
    }

    // ---
    // Bridge
    // ---

    /**
     * JNI calls
     *
     * @see Jni
     */
    interface ParticipantBridge {

        /** Default/singleton bridge instance */
        /* @NonNull */ ParticipantBridge INSTANCE = new ParticipantBridge() {
        };
    }

}
