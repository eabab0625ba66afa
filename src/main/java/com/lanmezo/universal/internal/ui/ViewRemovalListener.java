/*
 * Removes an overlay view once its exit animation ends: the view is set to GONE and a
 * RemoveViewTask is posted to the view's queue, so removal runs after the animation callback
 * returns. Cancel, repeat and start callbacks do nothing.
 */
package com.lanmezo.universal.internal.ui;

import android.animation.Animator;
import android.view.View;
import android.view.WindowManager;

class ViewRemovalListener implements Animator.AnimatorListener {
    final View view;
    final WindowManager manager;

    ViewRemovalListener(CallOverlay overlay, View view, WindowManager manager) {
        this.view = view;
        this.manager = manager;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
        view.post(new RemoveViewTask(this));
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
