/*
 * Stand-in for com.google.ar.sceneform.HitTestResult of Sceneform (not served): the node a touch
 * met, or null.
 */
package com.google.ar.sceneform;

public class HitTestResult {

    private final Node node;

    HitTestResult(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
