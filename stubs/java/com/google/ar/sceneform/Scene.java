/*
 * Stand-in for com.google.ar.sceneform.Scene of Sceneform (not served): the scene graph of an
 * ArSceneView, its camera and sun. Each frame it calls the update listeners, then every node's
 * onUpdate; a touch goes to the peek touch listeners. Nothing is drawn, so no node is under a
 * touch.
 */
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {

    private final Camera camera = new Camera();
    private final Sun sunlight = new Sun();
    private final List<OnPeekTouchListener> peekTouchListeners = new ArrayList<>();
    private final List<OnUpdateListener> updateListeners = new ArrayList<>();

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    Scene() {
    }

    /** The camera the scene is seen from, which the ARCore stand-in keeps at the origin. */
    public Camera getCamera() {
        return camera;
    }

    public Node getSunlight() {
        return sunlight;
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        peekTouchListeners.add(listener);
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
    }

    void dispatchTouchEvent(MotionEvent motionEvent) {
        final HitTestResult hit = new HitTestResult(null);
        for (OnPeekTouchListener listener : new ArrayList<>(peekTouchListeners)) {
            listener.onPeekTouch(hit, motionEvent);
        }
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onUpdate(frameTime);
        }
        callOnHierarchy(node -> node.onUpdate(frameTime));
    }
}
