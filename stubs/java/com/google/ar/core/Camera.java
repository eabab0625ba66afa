/*
 * Stand-in for com.google.ar.core.Camera of ARCore (com.google.ar:core), which is not served: the
 * camera of a frame, tracking or not (see Session).
 */
package com.google.ar.core;

public class Camera {

    private final TrackingState trackingState;

    Camera(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** NONE: the stand-in's camera never loses tracking by itself. */
    public TrackingFailureReason getTrackingFailureReason() {
        return TrackingFailureReason.NONE;
    }
}
