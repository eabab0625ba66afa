/*
 * Stand-in for com.google.ar.sceneform.Node of Sceneform (not served): a node of the scene graph
 * with a position, rotation and scale relative to its parent node (the scene's own nodes: to the
 * world). Nothing draws its renderable.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

import java.util.function.Consumer;

public class Node extends NodeParent {

    private NodeParent parent;
    private Vector3 localPosition = Vector3.zero();
    private Quaternion localRotation = new Quaternion();
    private Vector3 localScale = Vector3.one();
    private Renderable renderable;
    private CollisionShape collisionShape;

    /** Moves the node under the parent (the scene or a node), or out of the scene for null. */
    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /** The parent node, or null under the scene or out of it. */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public Scene getScene() {
        return parent instanceof Scene ? (Scene) parent : parent instanceof Node ? ((Node) parent).getScene() : null;
    }

    /** Whether the node is in a scene, so that it is updated each frame. */
    public boolean isActive() {
        return getScene() != null;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public Vector3 getWorldPosition() {
        final Node p = getParent();
        if (p == null) {
            return new Vector3(localPosition);
        }
        final Vector3 s = p.getWorldScale();
        final Vector3 scaled = new Vector3(localPosition.x * s.x, localPosition.y * s.y, localPosition.z * s.z);
        return Vector3.add(p.getWorldPosition(), p.getWorldRotation().rotateVector(scaled));
    }

    public Quaternion getWorldRotation() {
        final Node p = getParent();
        return p == null ? localRotation : Quaternion.multiply(p.getWorldRotation(), localRotation);
    }

    public Vector3 getWorldScale() {
        final Node p = getParent();
        final Vector3 s = p == null ? Vector3.one() : p.getWorldScale();
        return new Vector3(s.x * localScale.x, s.y * localScale.y, s.z * localScale.z);
    }

    public void setWorldPosition(Vector3 position) {
        final Node p = getParent();
        if (p == null) {
            localPosition = new Vector3(position);
        }
        else {
            final Vector3 v = p.getWorldRotation().inverted().rotateVector(Vector3.subtract(position, p.getWorldPosition()));
            final Vector3 s = p.getWorldScale();
            localPosition = new Vector3(v.x / s.x, v.y / s.y, v.z / s.z);
        }
        transformChanged();
    }

    public void setWorldRotation(Quaternion rotation) {
        final Node p = getParent();
        localRotation = p == null ? rotation : Quaternion.multiply(p.getWorldRotation().inverted(), rotation);
        transformChanged();
    }

    public void setLocalScale(Vector3 scale) {
        localScale = new Vector3(scale);
        transformChanged();
    }

    /** Turns the node so that its forward (-z) points in the direction, keeping it upright. */
    public void setLookDirection(Vector3 lookDirection) {
        setWorldRotation(Quaternion.lookRotation(lookDirection, Vector3.up()));
    }

    /** Called once a frame while the node is in a scene. */
    public void onUpdate(FrameTime frameTime) {
    }

    /** Called on a node and those below it when its transform changed. */
    public void onTransformChange(Node originatingNode) {
    }

    private void transformChanged() {
        callOnHierarchy(node -> node.onTransformChange(this));
    }

    @Override
    public void callOnHierarchy(Consumer<Node> consumer) {
        consumer.accept(this);
        super.callOnHierarchy(consumer);
    }
}
