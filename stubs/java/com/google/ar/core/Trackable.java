/*
 * Stand-in for com.google.ar.core.Trackable of ARCore (com.google.ar:core), which is not served:
 * what a hit test can meet (Plane, Point).
 */
package com.google.ar.core;

public interface Trackable {
}
