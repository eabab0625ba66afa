/*
 * Stand-in for com.google.ar.sceneform.rendering.ViewSizer of Sceneform (not served): how big a
 * ViewRenderable's view is in the scene.
 */
package com.google.ar.sceneform.rendering;

public interface ViewSizer {
}
