/*
 * Stand-in for com.google.ar.sceneform.rendering.PlaneRenderer of Sceneform (not served): how the
 * planes ARCore found are shown. Nothing draws them.
 */
package com.google.ar.sceneform.rendering;

import java.util.concurrent.CompletableFuture;

public class PlaneRenderer {

    private final Material material = new Material();
    private boolean shadowReceiver = true;

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    /** The planes' material, ready at once. */
    public CompletableFuture<Material> getMaterial() {
        return CompletableFuture.completedFuture(material);
    }
}
