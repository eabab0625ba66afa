/*
 * Stand-in for com.google.ar.sceneform.rendering.Material of Sceneform (not served): a material's
 * parameters by name. Nothing is drawn with them.
 */
package com.google.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

public class Material {

    private final Map<String, float[]> parameters = new HashMap<>();

    Material() {
    }

    public void setFloat(String name, float x) {
        parameters.put(name, new float[] {x});
    }

    public void setFloat2(String name, float x, float y) {
        parameters.put(name, new float[] {x, y});
    }

    public void setFloat3(String name, Color color) {
        parameters.put(name, new float[] {color.r, color.g, color.b});
    }
}
