/*
 * Stand-in for com.google.ar.core.Session of ARCore (com.google.ar:core), which is not served.
 * The camera stays at the world origin looking down -z, and tracks while the session is resumed;
 * the world holds one horizontal plane one metre below the camera. Each update gives a Frame of
 * that state, seen through a pinhole camera of 60 degrees vertical field over the display size.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.Set;

public class Session {

    /** Vertical field of view of the camera, in degrees. */
    static final float VERTICAL_FOV = 60;

    private final Plane floor = new Plane(new Pose(new float[] {0, -1, 0}, new float[] {0, 0, 0, 1}), 10, 10);
    private Config config;
    private boolean resumed;
    private int width;
    private int height;

    /** Only optional features are asked for in the set; the stand-in has none. */
    public enum Feature {
    }

    public Session(Context context, Set<Feature> features)
            throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
    }

    public void configure(Config config) {
        this.config = config;
    }

    /** The camera starts tracking. */
    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    /** The camera stops tracking until the next resume. */
    public void pause() {
        resumed = false;
    }

    /** The size of the view that shows the camera image, which hit tests measure taps in. */
    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        width = widthPx;
        height = heightPx;
    }

    /** The latest camera frame. */
    public Frame update() {
        return new Frame(new Camera(resumed ? TrackingState.TRACKING : TrackingState.PAUSED), floor, width, height);
    }
}
