package com.lanmezo.extras.ar;

import android.widget.TextView;

import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.lanmezo.universal.ar.DistanceUnit;

/**
 * Shows the length of a line over its middle, facing the camera, in the shared unit and the
 * owner's locale. It has no text until its view renderable is set.
 */
class DistanceLabel extends Node {

    /**
     * Set by ArActivity from the call's AR config before any label is made.
     */
    static DistanceUnit units = DistanceUnit.METRIC;

    private final ArAnchorManager owner;
    private final LineNode line;

    DistanceLabel(final ArAnchorManager owner, final LineNode line) {
        this.owner = owner;
        this.line = line;
    }

    @Override
    public void onUpdate(final FrameTime frameTime) {
        final Vector3 from = line.getStartNode().getWorldPosition();
        final Vector3 to = line.getEndNode().getWorldPosition();
        setWorldPosition(Vector3.lerp(from, to, 0.5F));
        final Scene scene = getScene();
        if (scene != null) {
            setLookDirection(Vector3.subtract(scene.getCamera().getWorldPosition(), getWorldPosition()));
        }
        if (getRenderable() instanceof ViewRenderable) {
            final TextView view = (TextView) ((ViewRenderable) getRenderable()).getView();
            view.setText(units.format(owner.getLocale(), ArCoreUtils.distance(from, to)));
        }
    }
}
