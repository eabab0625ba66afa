/*
 * Stand-in for com.google.ar.core.Plane of ARCore (com.google.ar:core), which is not served: a
 * horizontal plane whose polygon is the rectangle of its extents around its centre.
 */
package com.google.ar.core;

public class Plane implements Trackable {

    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    float centerY() {
        return centerPose.ty();
    }

    /** Whether the pose, seen from above, lies within the plane's polygon. */
    public boolean isPoseInPolygon(Pose pose) {
        return Math.abs(pose.tx() - centerPose.tx()) <= extentX / 2
                && Math.abs(pose.tz() - centerPose.tz()) <= extentZ / 2;
    }
}
