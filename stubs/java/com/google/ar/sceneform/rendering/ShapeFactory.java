/*
 * Stand-in for com.google.ar.sceneform.rendering.ShapeFactory of Sceneform (not served): makes
 * renderables of simple shapes (see ModelRenderable).
 */
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.Sphere;
import com.google.ar.sceneform.math.Vector3;

public final class ShapeFactory {

    private ShapeFactory() {
    }

    /** A sphere, touched by its own shape. */
    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        final ModelRenderable sphere = new ModelRenderable(material);
        sphere.setCollisionShape(new Sphere(radius));
        return sphere;
    }

    /** An upright cylinder. */
    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable(material);
    }
}
