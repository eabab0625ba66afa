/*
 * Stand-in for com.google.ar.sceneform.ux.TransformationSystem of Sceneform's UX library (not
 * served): keeps which transformable node is selected. It has no gesture recognizers: nothing is
 * drawn, so no drag, pinch or twist can start on a node.
 */
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

public class TransformationSystem {

    private final SelectionVisualizer selectionVisualizer;
    private BaseTransformableNode selectedNode;

    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
    }

    /**
     * Selects the node (none for null) unless the selected one is being transformed; true if
     * selected.
     */
    public boolean selectNode(BaseTransformableNode node) {
        if (selectedNode != null && selectedNode != node) {
            if (selectedNode.isTransforming()) {
                return false;
            }
            selectionVisualizer.removeSelectionVisual(selectedNode);
        }
        selectedNode = node;
        if (node != null) {
            selectionVisualizer.applySelectionVisual(node);
        }
        return true;
    }

    /** Where gestures would be recognized; there are none. */
    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
    }
}
