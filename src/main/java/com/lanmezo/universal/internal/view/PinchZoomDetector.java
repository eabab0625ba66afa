package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A simple pinch zoom detector for a view.
 */
class PinchZoomDetector {
    private final ScaleCallback listener;
    private final ScaleGestureDetector detector;

    /**
     * The internal scale stays in 1..5 and is reported as (scale - 1) / 4 in 0..1. For example,
     * 3.0 is reported as 0.5.
     */
    private float scale = 1.0f;
    private long lastZoomTime;

    interface ScaleCallback {
        /**
         * Called when the view has been scaled.
         * @param scale The current scale factor. A value between 0 (no zoom) and 1 (full zoom).
         */
        void onScale(float scale);
    }

    PinchZoomDetector(Context context, ScaleCallback listener) {
        this.listener = listener;
        ScaleListener scaleListener = new ScaleListener();
        detector = new ScaleGestureDetector(context, scaleListener);
    }

    private void notifyScale() {
        listener.onScale((scale - 1.0f) / 4.0f);
        lastZoomTime = SystemClock.elapsedRealtime();
    }

    /**
     * This is the inverse of the mapping in notifyScale: 0.5 becomes 3.0. The value is not clamped
     * here.
     */
    void setScale(float value) {
       /* Move to a value between 1.0 and 5.0 */
       scale = 1 + (value * 4);
    }

    boolean isScaling() {
        return detector.isInProgress();
    }

    /**
     * Notify the pinch listener of a touch event so it can calculate the resulting scaling.
     * @param event MotionEvent
     * @return the result of the underlying scale gesture detector.
     */
    boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    void reset() {
        scale = 1.0f;
    }

    /**
     * Simple listener for scaling events by the pinch detector.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float delta = detector.getScaleFactor();
            if (Math.abs(delta - 1.0f) < 0.025f) {
                /* prevent events with too small a delta from firing */
                return false;
            }
            // Scaling is multiplicative and clamped. For example, 4.8 × 1.1 = 5.28 becomes 5.0.
            float result = Math.max(1.0f, Math.min(scale * delta, 5.0f));
            if (scale != result) {
                final long now = SystemClock.elapsedRealtime();
                scale = result;
                // Changes within 60 ms of the last notification update scale but are not reported.
                // onScaleEnd always reports, so the final value is not lost.
                if (now - lastZoomTime > 60) {
                    notifyScale();
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            notifyScale();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            notifyScale();
            super.onScaleEnd(detector);
        }
    }
}
