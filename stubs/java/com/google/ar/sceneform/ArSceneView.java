/*
 * Stand-in for com.google.ar.sceneform.ArSceneView of Sceneform (not served): the view that shows
 * the ARCore camera image with the scene over it. While resumed it runs a frame every 33 ms on
 * the main thread: it updates the ARCore session (the ARCore stand-in) to the view's size, then
 * the scene. Nothing is drawn: its holder hands out the stand-in's own blank surface, valid from
 * the start, instead of the window's. Touches go to the scene.
 */
package com.google.ar.sceneform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SurfaceView {

    private static final long FRAME_MILLIS = 33;

    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private final long startNanos = SystemClock.elapsedRealtimeNanos();
    private final Runnable frame = this::doFrame;
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final SurfaceHolder holder = new SurfaceHolder() {
        private SurfaceHolder window() {
            return ArSceneView.super.getHolder();
        }

        @Override public Surface getSurface() { return surface; }
        @Override public void addCallback(Callback callback) { window().addCallback(callback); }
        @Override public void removeCallback(Callback callback) { window().removeCallback(callback); }
        @Override public boolean isCreating() { return window().isCreating(); }
        @Override public void setType(int type) { window().setType(type); }
        @Override public void setFixedSize(int width, int height) { window().setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { window().setSizeFromLayout(); }
        @Override public void setFormat(int format) { window().setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { window().setKeepScreenOn(screenOn); }
        @Override public Canvas lockCanvas() { return window().lockCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return window().lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { window().unlockCanvasAndPost(canvas); }
        @Override public Rect getSurfaceFrame() { return window().getSurfaceFrame(); }
    };
    private Session session;
    private Frame arFrame;
    private boolean running;

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    public Session getSession() {
        return session;
    }

    /** The ARCore frame of the last update, or null before one. */
    public Frame getArFrame() {
        return arFrame;
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    /** Resumes the session, if set up, and starts the frames. */
    public void resume() throws CameraNotAvailableException {
        if (session != null) {
            session.resume();
        }
        running = true;
        removeCallbacks(frame);
        post(frame);
    }

    /** Stops the frames and pauses the session. */
    public void pause() {
        running = false;
        removeCallbacks(frame);
        if (session != null) {
            session.pause();
        }
    }

    /** Stops the frames for good. */
    public void destroy() {
        pause();
    }

    private void doFrame() {
        if (!running) {
            return;
        }
        if (session != null) {
            session.setDisplayGeometry(0, getWidth(), getHeight());
            arFrame = session.update();
        }
        scene.dispatchUpdate(new FrameTime(SystemClock.elapsedRealtimeNanos() - startNanos));
        postDelayed(frame, FRAME_MILLIS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scene.dispatchTouchEvent(event);
        return true;
    }
}
