/*
 * Stand-in for com.google.ar.core.Point of ARCore (com.google.ar:core), which is not served: a
 * feature point. The stand-in's world has no feature points, so no hit meets one.
 */
package com.google.ar.core;

public class Point implements Trackable {

    private Point() {
    }
}
