/*
 * Stand-in for com.google.ar.core.Anchor of ARCore (com.google.ar:core), which is not served: a
 * fixed pose in the world, tracked until detached. The stand-in's world does not move, so the
 * pose stays as created.
 */
package com.google.ar.core;

public class Anchor {

    private final Pose pose;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** The anchor is no longer tracked. */
    public void detach() {
        trackingState = TrackingState.STOPPED;
    }
}
