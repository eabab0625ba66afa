/*
 * Lets touches fall through to views beneath the list when it is hidden, empty, or the touch
 * misses every item. Refusing ACTION_DOWN keeps the rest of that gesture from reaching this view,
 * and isTouchOnChild applies the same test for callers.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TouchThroughRecyclerView extends RecyclerView {

    public TouchThroughRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean shouldPassTouchThrough() {
        return getVisibility() != View.VISIBLE ||
                (getAdapter() == null || getAdapter().getItemCount() == 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (shouldPassTouchThrough() || findChildViewUnder(ev.getX(), ev.getY()) == null) {
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean isTouchOnChild(MotionEvent ev) {
        return !shouldPassTouchThrough() && findChildViewUnder(ev.getX(), ev.getY()) != null;
    }
}
