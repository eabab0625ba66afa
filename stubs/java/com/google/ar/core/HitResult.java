/*
 * Stand-in for com.google.ar.core.HitResult of ARCore (com.google.ar:core), which is not served:
 * where a hit test's ray met a trackable.
 */
package com.google.ar.core;

public class HitResult {

    private final Trackable trackable;
    private final Pose hitPose;

    HitResult(Trackable trackable, Pose hitPose) {
        this.trackable = trackable;
        this.hitPose = hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    /** An anchor at the hit pose. */
    public Anchor createAnchor() {
        return new Anchor(hitPose);
    }
}
