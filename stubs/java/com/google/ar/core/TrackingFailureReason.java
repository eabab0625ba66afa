/*
 * Stand-in for com.google.ar.core.TrackingFailureReason of ARCore (com.google.ar:core), which is
 * not served.
 */
package com.google.ar.core;

public enum TrackingFailureReason {
    NONE,
    EXCESSIVE_MOTION,
    INSUFFICIENT_FEATURES,
    INSUFFICIENT_LIGHT
}
