/*
 * Scene node drawn as a segment between two other nodes, rebuilt each frame from their world
 * positions; an optional DistanceLabel is then updated.
 */
package com.lanmezo.extras.ar;

import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

class LineNode extends Node {

   private static final Quaternion ROTATION = Quaternion.axisAngle(
      ArCoreUtils.rightVector, 90);

   private final Node startNode;
   private final Node endNode;
   /**
    * Reused every frame, and only y is rewritten, so the x and z scale stay 1.
    */
   private final Vector3 scale = Vector3.one();

   private DistanceLabel listener;

   LineNode(final Node startNode, final Node endNode) {
      super();
      this.startNode = startNode;
      this.endNode = endNode;

   }

   Node getStartNode() {
      return startNode;
   }

   void setListener(final DistanceLabel listener) {
      this.listener = listener;
   }

   Node getEndNode() {
      return endNode;
   }

   @Override
   public void onTransformChange(final Node transformableNode) {
      super.onTransformChange(transformableNode);
   }

   @Override
   public void onUpdate(final FrameTime frameTime) {
      final Vector3 from = startNode.getWorldPosition();
      final Vector3 to = endNode.getWorldPosition();
      // Stretches local Y to the span given by ArCoreUtils.distance and centres the node, so
      // (0,0,0) to (0,0,2) has midpoint (0,0,1).
      scale.y = (float) ArCoreUtils.distance(from, to);
      setLocalScale(scale);
      setWorldPosition(Vector3.lerp(from, to, 0.5F));
      // Faces along start minus end with upVector as up, then turns 90 degrees about rightVector
      // so the stretched Y axis lies along the segment.
      setWorldRotation(Quaternion.multiply(Quaternion.lookRotation(
         Vector3.subtract(from, to).normalized(), ArCoreUtils.upVector),
         ROTATION));
      if (listener != null) {
         listener.onUpdate(frameTime);
      }
   }
}
