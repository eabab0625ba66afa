/*
 * Stand-in for com.google.ar.core.Frame of ARCore (com.google.ar:core), which is not served: one
 * state of the stand-in's session (see Session). A hit test casts the ray from the camera through
 * the tapped pixel onto the session's plane.
 */
package com.google.ar.core;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Frame {

    private final Camera camera;
    private final Plane plane;
    private final int width;
    private final int height;

    Frame(Camera camera, Plane plane, int width, int height) {
        this.camera = camera;
        this.plane = plane;
        this.width = width;
        this.height = height;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The plane's hit under the tapped point, if the camera tracks and the ray goes down to the
     * plane; the pose is where it meets it (anywhere on the plane's infinite extension: see
     * Plane.isPoseInPolygon).
     */
    public List<HitResult> hitTest(MotionEvent motionEvent) {
        final List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING || width <= 0 || height <= 0) {
            return hits;
        }
        // The ray's direction in world space (the camera sits at the origin, looking down -z).
        final double tan = Math.tan(Math.toRadians(Session.VERTICAL_FOV / 2));
        final double dx = (2.0 * motionEvent.getX() / width - 1) * tan * width / height;
        final double dy = (1 - 2.0 * motionEvent.getY() / height) * tan;
        final double t = plane.centerY() / dy;
        if (dy < 0 && t > 0) {
            hits.add(new HitResult(plane, new Pose(new float[] {(float) (t * dx), plane.centerY(), (float) -t},
                    new float[] {0, 0, 0, 1})));
        }
        return hits;
    }
}
