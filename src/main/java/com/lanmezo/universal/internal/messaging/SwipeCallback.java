/*
 * Makes incoming overlay rows swipeable left or right, and a completed swipe dismisses that
 * message through IncomingAdapter.dismissIncoming. The auto-dismiss timer is paused while a swipe
 * is in progress and restarted when the gesture ends. The row fades as it moves sideways.
 * Instances are created only through attach, which binds one to a RecyclerView.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private IncomingAdapter incomingAdapter;

    private SwipeCallback(IncomingAdapter incomingAdapter) {
        // No drag directions are allowed, only horizontal swipes.
        super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
        this.incomingAdapter = incomingAdapter;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        switch (actionState) {
            case ItemTouchHelper.ACTION_STATE_IDLE:
                // Idle comes after a swipe ends or is cancelled, so the countdown restarts from
                // its full delay.
                incomingAdapter.scheduleAutoDismiss();
                break;
            case ItemTouchHelper.ACTION_STATE_SWIPE:
                // Stops the timer so a row cannot be removed by dismissAllIncoming while it is
                // being dragged.
                incomingAdapter.cancelAutoDismiss();
                break;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (!(viewHolder instanceof IncomingAdapter.OverlayViewHolder)) {
            return;
        }
        incomingAdapter.dismissIncoming((IncomingAdapter.OverlayViewHolder) viewHolder);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof IncomingAdapter.OverlayViewHolder) {
            // Only overlay rows can be swiped; the quick-actions row returns 0 and stays put.
            return super.getSwipeDirs(recyclerView, viewHolder);
        } else {
            return 0;
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public static void attach(RecyclerView recyclerView, IncomingAdapter incomingAdapter) {
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeCallback(incomingAdapter));
        touchHelper.attachToRecyclerView(recyclerView);
    }

}
