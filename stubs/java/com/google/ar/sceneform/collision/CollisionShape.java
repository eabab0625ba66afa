/*
 * Stand-in for com.google.ar.sceneform.collision.CollisionShape of Sceneform (not served): the
 * shape a node is touched by.
 */
package com.google.ar.sceneform.collision;

public abstract class CollisionShape {
}
