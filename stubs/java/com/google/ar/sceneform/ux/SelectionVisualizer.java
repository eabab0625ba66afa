/*
 * Stand-in for com.google.ar.sceneform.ux.SelectionVisualizer of Sceneform's UX library (not
 * served): shows which node is selected.
 */
package com.google.ar.sceneform.ux;

public interface SelectionVisualizer {

    void applySelectionVisual(BaseTransformableNode node);

    void removeSelectionVisual(BaseTransformableNode node);
}
