/*
 * Stand-in for com.google.ar.sceneform.NodeParent of Sceneform (not served): what holds nodes,
 * the scene or a node.
 */
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class NodeParent {

    private final List<Node> children = new ArrayList<>();

    void addChild(Node child) {
        children.add(child);
    }

    void removeChild(Node child) {
        children.remove(child);
    }

    /** Calls the consumer on every node below, depth first; it may change the hierarchy. */
    public void callOnHierarchy(Consumer<Node> consumer) {
        for (Node child : new ArrayList<>(children)) {
            child.callOnHierarchy(consumer);
        }
    }
}
