/*
 * Stand-in for com.google.ar.sceneform.ux.BaseTransformableNode of Sceneform's UX library (not
 * served): a node that can be selected and moved by gestures through its controllers.
 */
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTransformableNode extends Node {

    private final TransformationSystem transformationSystem;
    private final List<BaseTransformationController<?>> controllers = new ArrayList<>();

    BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public boolean select() {
        return transformationSystem.selectNode(this);
    }

    /** Whether a gesture moves the node now: never, as the system recognizes none. */
    public boolean isTransforming() {
        return false;
    }

    void addTransformationController(BaseTransformationController<?> controller) {
        controllers.add(controller);
    }

    public void removeTransformationController(BaseTransformationController<?> controller) {
        controllers.remove(controller);
    }
}
