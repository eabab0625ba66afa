/*
 * Stand-in for com.google.ar.core.Config of ARCore (com.google.ar:core), which is not served: the
 * modes of a session. The stand-in's fixed camera and plane are the same whatever they are, so
 * they are not kept.
 */
package com.google.ar.core;

public class Config {

    public enum FocusMode { AUTO }

    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }

    public enum LightEstimationMode { DISABLED }

    public enum CloudAnchorMode { DISABLED }

    public enum AugmentedFaceMode { DISABLED }

    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    public Config(Session session) {
    }

    public Config setFocusMode(FocusMode mode) {
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        return this;
    }

    public Config setCloudAnchorMode(CloudAnchorMode mode) {
        return this;
    }

    public Config setAugmentedFaceMode(AugmentedFaceMode mode) {
        return this;
    }

    public Config setUpdateMode(UpdateMode mode) {
        return this;
    }
}
