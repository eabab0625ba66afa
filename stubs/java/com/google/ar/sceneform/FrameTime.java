/*
 * Stand-in for com.google.ar.sceneform.FrameTime of Sceneform (not served): when a frame started.
 */
package com.google.ar.sceneform;

public class FrameTime {

    private final long startNanos;

    FrameTime(long startNanos) {
        this.startNanos = startNanos;
    }

    /** Seconds since the scene's first frame. */
    public float getStartSeconds() {
        return startNanos / 1e9f;
    }
}
