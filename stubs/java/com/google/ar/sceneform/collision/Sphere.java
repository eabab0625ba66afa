/*
 * Stand-in for com.google.ar.sceneform.collision.Sphere of Sceneform (not served): a sphere
 * around a node's origin.
 */
package com.google.ar.sceneform.collision;

public class Sphere extends CollisionShape {

    private final float radius;

    public Sphere(float radius) {
        this.radius = radius;
    }
}
