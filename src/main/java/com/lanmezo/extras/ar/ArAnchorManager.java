/*
 * Keeps the ordered chain of AR anchors a user places, builds their scene nodes, and sends the
 * anchor list over a data channel. addAnchor turns a hit result into an anchored, draggable sphere
 * and links it to the previous anchor with a line and a distance label. Removing or clearing
 * anchors detaches them and sends the list again. The anchors list is shared state, guarded by
 * synchronizing on it, and the dirty flag lets moved nodes request a resend, which saveIfDue
 * performs at most once per interval.
 */
package com.lanmezo.extras.ar;

import android.content.Context;
import android.os.SystemClock;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.FixedHeightViewSizer;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.lanmezo.universal.ar.ArPosition;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.DataChannelAction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ArAnchorManager {

    /**
     * Fixes each distance label's height at 0.06 scene units, and its width follows the layout's
     * aspect ratio.
     */
    private static final FixedHeightViewSizer labelSizer = new FixedHeightViewSizer(0.06f);
    private static final long saveIntervalMillis = TimeUnit.SECONDS.toMillis(1);

    private long lastSaveTime;
    /**
     * Order matters: the last element is both the link target for the next anchor and the one
     * removeLastAnchor drops.
     */
    private final LinkedList<ArAnchorNode> anchors = new LinkedList<>();
    private Locale locale = Locale.getDefault();
    /**
     * Starts true, so the first due check sends. ArAnchorNode sets it when a node moves, and every
     * send clears it.
     */
    final AtomicBoolean dirty = new AtomicBoolean(true);

    /**
     * Inactive anchors are pruned before peekLast, so the new line joins the last anchor that is
     * still active. The updated list is sent immediately, not on the periodic check.
     */
    public ArAnchorNode addAnchor(Context context, ArController arController, HitResult hitResult, Scene scene, TransformationSystem transformationSystem) {
        final Anchor anchor = hitResult.createAnchor();
        final AnchorNode anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(scene);
        removeInactiveAnchors();
        final ArAnchorNode node = createAnchorNode(arController, transformationSystem, anchorNode);
        synchronized (anchors) {
            final ArAnchorNode last = anchors.peekLast();
            anchors.add(node);
            linkAnchorNodes(context, arController, node, last, anchorNode);
        }
        saveAnchors();
        return node;
    }

    void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Only translation stays enabled, so the sphere can be dragged but not rotated or scaled.
     */
    private ArAnchorNode createAnchorNode(ArController arController, TransformationSystem transformationSystem, AnchorNode anchorNode) {
        final ArAnchorNode node = new ArAnchorNode(this, transformationSystem);
        node.getRotationController().setEnabled(false);
        node.getScaleController().setEnabled(false);
        node.setRenderable(arController.getSphereRenderable());
        node.setParent(anchorNode);
        node.select();
        return node;
    }

    private static ArPosition toArPosition(Vector3 vector) {
        return new ArPosition(vector.x, vector.y, vector.z);
    }

    private static Void logRenderableError(Throwable t) {
        ArController.log.errorWithCause("Could not load ViewRenderable.", t);
        return null;
    }

    /**
     * The first anchor has no previous one, so it gets no line or label. The line has no collision
     * shape, so taps reach the spheres. Both endpoints hold the line so that their frame updates
     * reach it.
     */
    private void linkAnchorNodes(Context context, ArController arController, ArAnchorNode node, ArAnchorNode previous, AnchorNode anchorNode) {
        if (previous == null) {
            return;
        }
        final LineNode cylinder = new LineNode(node, previous);
        cylinder.setRenderable(arController.getCylinderRenderable());
        cylinder.setCollisionShape(null);
        cylinder.setParent(anchorNode);
        node.setIncomingLink(cylinder);
        previous.setOutgoingLink(cylinder);
        addLabel(context, cylinder);
    }

    /**
     * The label node is placed at once, but its renderable loads asynchronously. It shows nothing
     * until the future completes, and a failed load is only logged.
     */
    private void addLabel(Context context, LineNode cylinder) {
        final DistanceLabel label = new DistanceLabel(this, cylinder);
        label.setCollisionShape(null);
        label.setParent(cylinder.getParent());
        ViewRenderable.builder().setView(context, R.layout.universal_extras_ar_label)
                      .setSizer(labelSizer).setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER)
                      .setVerticalAlignment(ViewRenderable.VerticalAlignment.BOTTOM)
                      .build()
                      .thenAccept(renderable -> applyLabelRenderable(label, renderable))
                      .exceptionally(ArAnchorManager::logRenderableError);
        cylinder.setListener(label);
    }

    private static void applyLabelRenderable(DistanceLabel label, ViewRenderable renderable) {
        // Priority 5 is above Sceneform's default of 4, so the label draws after default-priority
        // renderables.
        renderable.setRenderPriority(5);
        label.setRenderable(renderable);
    }

    /**
     * Returns false only for null, which pollLast yields on an empty list. A drag in progress is
     * finished before the ARCore anchor is detached and the AnchorNode leaves the scene.
     */
    private static boolean detachAnchorNode(ArAnchorNode anchorNode) {
        if (anchorNode == null) {
            return false;
        }
        anchorNode.setOutgoingLink(null);
        anchorNode.setIncomingLink(null);
        if (anchorNode.isTransforming()) {
            anchorNode.getTranslationController().onFinished(null);
            anchorNode.removeTransformationController(anchorNode.getTranslationController());
        }
        final Node node = anchorNode.getParent();
        if (node instanceof AnchorNode) {
            final AnchorNode anchor = (AnchorNode) node;
            final Anchor ar = anchor.getAnchor();
            if (ar != null) {
                ar.detach();
            }
            anchor.setParent(null);
        } else {
            anchorNode.setParent(null);
        }
        return true;
    }

    private static ArPosition[] newArPositionArray(int size) {
        return new ArPosition[size];
    }

    /**
     * Returns null rather than an empty array when there are no anchors.
     */
    ArPosition[] getAnchorPositions() {
        synchronized (anchors) {
            if (anchors.isEmpty()) {
                return null;
            }
            return anchors.stream()
                          .map(Node::getWorldPosition)
                          .map(ArAnchorManager::toArPosition)
                          .toArray(ArAnchorManager::newArPositionArray);
        }
    }

    /**
     * Sends even when the list was already empty, and returns false in that case.
     */
    boolean removeLastAnchor() {
        synchronized (anchors) {
            final boolean result = detachAnchorNode(anchors.pollLast());
            saveAnchors();
            return result;
        }
    }

    /**
     * An empty list returns false without sending.
     */
    boolean clearAnchors() {
        synchronized (anchors) {
            if (!anchors.isEmpty()) {
                for (ArAnchorNode anchorNode : anchors) {
                    detachAnchorNode(anchorNode);
                }
                anchors.clear();
                saveAnchors();
                return true;
            }
            return false;
        }
    }

    private void removeInactiveAnchors() {
        synchronized (anchors) {
            final Iterator<ArAnchorNode> iterator = anchors.descendingIterator();
            while (iterator.hasNext()) {
                final ArAnchorNode next = iterator.next();
                if (!next.isActive()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Should be called periodically; sends the anchors again once they changed and the interval has passed.
     */
    void saveIfDue() {
        // Example: with lastSaveTime 5000, a check at 5800 is not due (800 < 1000), but one at
        // 6000 is.
        final boolean due = SystemClock.elapsedRealtime() - lastSaveTime >= saveIntervalMillis;
        if (due && dirty.get()) {
            saveAnchors();
        }
    }

    private void saveAnchors() {
        synchronized (anchors) {
            // The flag is cleared before serializing, so a move flagged after this point waits for
            // the next due check.
            dirty.set(false);
            lastSaveTime = SystemClock.elapsedRealtime();
            DataChannelAction.AR_ANCHORS.send(NodeJsonAdapter.get().toJson(anchors));
        }
    }

    public Locale getLocale() {
        return locale;
    }
}
