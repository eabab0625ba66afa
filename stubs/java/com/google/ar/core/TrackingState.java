/*
 * Stand-in for com.google.ar.core.TrackingState of ARCore (com.google.ar:core), which is not
 * served.
 */
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
