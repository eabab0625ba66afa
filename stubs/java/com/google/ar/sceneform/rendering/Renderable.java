/*
 * Stand-in for com.google.ar.sceneform.rendering.Renderable of Sceneform (not served): what a
 * node shows, with its drawing settings. Nothing draws it.
 */
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.CollisionShape;

public abstract class Renderable {

    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;
    private int renderPriority = 4;
    private CollisionShape collisionShape;

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    /** From 0 (first) to 7 (last); 4 by default. */
    public void setRenderPriority(int renderPriority) {
        this.renderPriority = renderPriority;
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }
}
