package com.lanmezo.extras.ar;

import com.google.ar.sceneform.ux.BaseTransformableNode;
import com.google.ar.sceneform.ux.SelectionVisualizer;

/**
 * Selection visualizer that draws nothing, so a selected node looks the same as before.
 */
public class NoOpSelectionVisualizer implements SelectionVisualizer {
   @Override
   public void applySelectionVisual(final BaseTransformableNode node) {
      // Selected nodes get no visual.
   }

   @Override
   public void removeSelectionVisual(final BaseTransformableNode node) {
      // Selected nodes get no visual.
   }
}
