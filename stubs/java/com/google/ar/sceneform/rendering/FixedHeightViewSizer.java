/*
 * Stand-in for com.google.ar.sceneform.rendering.FixedHeightViewSizer of Sceneform (not served):
 * a view shown at a fixed height in metres, its width following its aspect.
 */
package com.google.ar.sceneform.rendering;

public class FixedHeightViewSizer implements ViewSizer {

    private final float heightMeters;

    public FixedHeightViewSizer(float heightMeters) {
        this.heightMeters = heightMeters;
    }
}
