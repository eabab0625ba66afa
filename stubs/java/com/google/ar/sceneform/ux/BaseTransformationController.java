/*
 * Stand-in for com.google.ar.sceneform.ux.BaseTransformationController of Sceneform's UX library
 * (not served): turns gestures of type T into a transform of its node; may be switched off.
 */
package com.google.ar.sceneform.ux;

public class BaseTransformationController<T> {

    private boolean enabled = true;

    BaseTransformationController() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The gesture ended. */
    public void onFinished(T gesture) {
    }
}
