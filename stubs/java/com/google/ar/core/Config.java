/*
 * Stand-in for com.google.ar.core.Config of ARCore (com.google.ar:core), which is not served: the
 * modes of a session. The stand-in's session keeps them; its fixed camera and plane are the same
 * whatever they are.
 */
package com.google.ar.core;

public class Config {

    public enum FocusMode { AUTO }

    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }

    public enum LightEstimationMode { DISABLED }

    public enum CloudAnchorMode { DISABLED }

    public enum AugmentedFaceMode { DISABLED }

    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    private FocusMode focusMode;
    private PlaneFindingMode planeFindingMode;
    private LightEstimationMode lightEstimationMode;
    private CloudAnchorMode cloudAnchorMode;
    private AugmentedFaceMode augmentedFaceMode;
    private UpdateMode updateMode;

    public Config(Session session) {
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }

    public Config setCloudAnchorMode(CloudAnchorMode mode) {
        cloudAnchorMode = mode;
        return this;
    }

    public Config setAugmentedFaceMode(AugmentedFaceMode mode) {
        augmentedFaceMode = mode;
        return this;
    }

    public Config setUpdateMode(UpdateMode mode) {
        updateMode = mode;
        return this;
    }
}
