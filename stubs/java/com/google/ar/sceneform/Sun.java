/*
 * Stand-in for com.google.ar.sceneform.Sun of Sceneform (not served): the scene's directional
 * light node. Nothing is lit: nothing is drawn.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.rendering.Light;

public class Sun extends Node {

    private Light light;

    Sun() {
    }

    public void setLight(Light light) {
        this.light = light;
    }
}
