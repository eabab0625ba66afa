/*
 * Stand-in for com.google.ar.sceneform.rendering.ModelRenderable of Sceneform (not served): a 3D
 * shape in a material. Its geometry is not built: nothing draws it.
 */
package com.google.ar.sceneform.rendering;

public class ModelRenderable extends Renderable {

    private final Material material;

    ModelRenderable(Material material) {
        this.material = material;
    }
}
