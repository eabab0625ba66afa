/*
 * Converts the ARCore camera's tracking state into the app's ArTracking value. When nothing has
 * changed it returns the previous instance, so callers can detect a change by identity.
 */
package com.lanmezo.extras.ar;

import com.google.ar.core.Camera;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.lanmezo.universal.ar.ArTracking;
import com.lanmezo.universal.ar.ArTracking.Reason;

final class ArTrackingMapper {

    private static ArTracking createTracking(Camera camera) {
        return new ArTracking(isTracking(camera), toFailureReason(camera));
    }

    /**
     * Returns a new instance when previous is null or either field differs, and otherwise returns
     * previous. A null camera counts as not tracking, with no reason.
     */
    static ArTracking refreshTracking(ArTracking previous, Camera camera) {
        if (previous == null || previous.tracking != isTracking(camera) || previous.reason != toFailureReason(camera)) {
            return createTracking(camera);
        }
        return previous;
    }

    private static boolean isTracking(Camera camera) {
        final TrackingState trackingState = camera != null ? camera.getTrackingState() : null;
        return trackingState == TrackingState.TRACKING;
    }

    /**
     * NONE, a null reason, and any reason without its own case here all map to null.
     */
    private static Reason toFailureReason(Camera camera) {
        final TrackingFailureReason failureReason = camera != null ? camera.getTrackingFailureReason() : null;
        final TrackingFailureReason reason = failureReason == null ? TrackingFailureReason.NONE : failureReason;
        switch (reason) {
            case EXCESSIVE_MOTION:
                return Reason.EXCESSIVE_MOTION;
            case INSUFFICIENT_FEATURES:
                return Reason.INSUFFICIENT_FEATURES;
            case INSUFFICIENT_LIGHT:
                return Reason.INSUFFICIENT_LIGHT;
            case NONE:
            default:
                return null;
        }
    }
}
