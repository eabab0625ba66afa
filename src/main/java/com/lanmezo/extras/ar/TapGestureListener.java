/*
 * Adapts GestureDetector callbacks to a single TapListener callback, fired on each single tap up.
 */
package com.lanmezo.extras.ar;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final TapListener listener;

    public TapGestureListener(TapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        listener.onTap(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    interface TapListener {
        void onTap(MotionEvent tap);
    }
}
