/*
 * Stand-in for com.google.ar.sceneform.Camera of Sceneform (not served): the node the scene is
 * seen from.
 */
package com.google.ar.sceneform;

public class Camera extends Node {

    Camera() {
    }
}
