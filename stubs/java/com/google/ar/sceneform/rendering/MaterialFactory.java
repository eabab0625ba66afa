/*
 * Stand-in for com.google.ar.sceneform.rendering.MaterialFactory of Sceneform (not served): makes
 * materials; as there are no shaders to load, they are ready at once.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {

    private MaterialFactory() {
    }

    /** An opaque material of the colour (parameter "color"). */
    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        final Material material = new Material();
        material.setFloat3("color", color);
        return CompletableFuture.completedFuture(material);
    }
}
