/*
 * Implements a draggable anchor sphere that keeps its connecting lines in step and tells its
 * manager when it has moved. Each frame it first checks for movement, then forwards the update to
 * its incoming and outgoing lines so they follow both endpoints.
 */
package com.lanmezo.extras.ar;

import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.BaseTransformationController;
import com.google.ar.sceneform.ux.TransformableNode;
import com.google.ar.sceneform.ux.TransformationSystem;

class ArAnchorNode extends TransformableNode {

    private final ArAnchorManager owner;
    private LineNode incomingLink;
    private LineNode outgoingLink;
    private Vector3 lastPosition;

    ArAnchorNode(ArAnchorManager owner, TransformationSystem transformationSystem) {
        super(transformationSystem);
        this.owner = owner;
    }

    void setIncomingLink(LineNode link) {
        this.incomingLink = link;
    }

    void setOutgoingLink(LineNode link) {
        this.outgoingLink = link;
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        checkMoved(frameTime);
        if (incomingLink != null) {
            incomingLink.onUpdate(frameTime);
        }
        if (outgoingLink != null) {
            outgoingLink.onUpdate(frameTime);
        }
    }

    /**
     * Skipped while being dragged. The first call only records the position. After that, only a
     * change above 0.002 in distance from the world origin marks the owner dirty, for example
     * 1.000 to 1.003.
     */
    private void checkMoved(FrameTime frameTime) {
        if (isTransforming()) {
            return;
        }
        final Vector3 position = getWorldPosition();
        if (lastPosition == null || Math.abs(lastPosition.length() - position.length()) > 0.002) {
            if(lastPosition != null) {
                owner.dirty.set(true);
            }
            frameTime.getStartSeconds();
            this.lastPosition = position;
        }
    }

    @Override
    public void onTransformChange(Node node) {
        super.onTransformChange(node);
    }

    @Override
    public void removeTransformationController(BaseTransformationController<?> controller) {
        super.removeTransformationController(controller);
    }
}
