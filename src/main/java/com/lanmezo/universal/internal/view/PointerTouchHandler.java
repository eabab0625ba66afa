/*
 * Turns touches and mouse hover on a view into positions scaled to 0 to 1, or remapped by
 * ViewUtils against a bounds rectangle. It passes them to the view itself as its
 * LocalPointerListener. handleTouch and onHover report a plain pointer, with -1, -1 when it
 * leaves. onTouch reports one-finger strokes through onLocalDraw and a press held without moving
 * through onLocalDrop. Non-forced reports of both kinds share one throttle clock.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class PointerTouchHandler implements View.OnTouchListener, View.OnHoverListener {
  private final float[] localPoint = new float[2];
  private final float[] downPoint = new float[2];
  private final float[] downLocalPoint = new float[2];
  private final WeakReference<View> viewRef;
  private final LocalPointerListener listener;
  private final RectF bounds;
  private final int longPressTimeout;
  private final int touchSlop;

  /**
   * Set while more than one finger is down; the next single-finger event clears it and restarts
   * the stroke from there.
   */
  private boolean ignoreGesture;
  private boolean dragging;
  private Runnable longPressRunnable;
  private long lastCallbackTime;

  public interface LocalPointerListener {
    void onLocalPointer(float x, float y, boolean force);

    void onLocalDraw(float x, float y, boolean force);

    void onLocalDrop(float x, float y);
  }

  public PointerTouchHandler(View view) {
    this.viewRef = new WeakReference<>(view);
    // The view must implement LocalPointerListener, or this cast throws ClassCastException.
    this.listener = (LocalPointerListener) view;
    this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    this.bounds = null;
  }

  public PointerTouchHandler(View view, RectF bounds) {
    this.viewRef = new WeakReference<>(view);
    this.listener = (LocalPointerListener) view;
    this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    this.bounds = bounds;
  }

  private void cancelLongPress() {
    if (longPressRunnable != null) {
      View view = viewRef.get();
      if (view != null) {
        view.removeCallbacks(longPressRunnable);
      }
      longPressRunnable = null;
    }
  }

  /**
   * Only one long press is pending at a time, and it drops at the point where the finger went
   * down.
   */
  private void scheduleLongPress(final float x, final float y) {
    cancelLongPress();
    longPressRunnable = new Runnable() {
      @Override
      public void run() {
        listener.onLocalDrop(x, y);
      }
    };
    View view = viewRef.get();
    if (view != null) {
      view.postDelayed(longPressRunnable, longPressTimeout);
    }
  }

  private void notifyDraw(float x, float y, boolean force) {
    // The listener is always called, and the flag tells it whether to act. Forced calls pass true
    // and leave the clock alone. Example: last send at 100 ms, a move at 120 ms gets false, and
    // one at 135 ms gets true and moves the clock to 135.
    boolean canSend = force || SystemClock.elapsedRealtime() - lastCallbackTime > 30;
    listener.onLocalDraw(x, y, canSend);
    if (!force && canSend) {
      lastCallbackTime = SystemClock.elapsedRealtime();
    }
  }

  private void notifyPointer(float x, float y, boolean force) {
    boolean canSend = force || SystemClock.elapsedRealtime() - lastCallbackTime > 30;
    listener.onLocalPointer(x, y, canSend);
    if (!force && canSend) {
      lastCallbackTime = SystemClock.elapsedRealtime();
    }
  }

  public boolean handleTouch(View view, MotionEvent event) {
    float x, y;
    if (bounds == null) {
      // A point 150 px into a 300 px wide view gives 0.5, and points outside are pinned to 0 or 1.
      x = Math.max(0, Math.min(1, event.getX() / view.getWidth()));
      y = Math.max(0, Math.min(1, event.getY() / view.getHeight()));
    } else {
      ViewUtils.remapLocalCoordinates(localPoint, event.getX(), event.getY(), bounds);
      x = localPoint[0];
      y = localPoint[1];
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        notifyPointer(x, y, true);
        return true;

      case MotionEvent.ACTION_MOVE:
        notifyPointer(x, y, false);
        return true;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        notifyPointer(-1, -1, true);
        return true;

      default:
        return false;
    }
  }

  @Override
  public boolean onHover(View view, MotionEvent event) {
    float x, y;
    if (bounds == null) {
      x = Math.max(0, Math.min(1, event.getX() / view.getWidth()));
      y = Math.max(0, Math.min(1, event.getY() / view.getHeight()));
    } else {
      ViewUtils.remapLocalCoordinates(localPoint, event.getX(), event.getY(), bounds);
      x = localPoint[0];
      y = localPoint[1];
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_HOVER_ENTER:
        notifyPointer(x, y, true);
        return true;

      case MotionEvent.ACTION_HOVER_MOVE:
        notifyPointer(x, y, false);
        return true;

      case MotionEvent.ACTION_HOVER_EXIT:
        notifyPointer(-1, -1, true);
        return true;

      default:
        return false;
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(final View view, MotionEvent event) {
    // A second finger cancels the long press and closes any stroke with a forced -1, -1; these
    // events are consumed but draw nothing.
    if (event.getPointerCount() > 1) {
      ignoreGesture = true;
      cancelLongPress();
      if (dragging) {
        notifyDraw(-1, -1, true);
      }
      return true;
    }
    float x = event.getX();
    float y = event.getY();
    float local_x, local_y;
    if (bounds == null) {
      local_x = Math.max(0, Math.min(1, x / view.getWidth()));
      local_y = Math.max(0, Math.min(1, y / view.getHeight()));
    } else {
      ViewUtils.remapLocalCoordinates(localPoint, x, y, bounds);
      local_x = localPoint[0];
      local_y = localPoint[1];
    }
    // Re-bases the down point on the first single-finger event after a multi-finger gesture, so
    // the slop is measured from here.
    if (ignoreGesture) {
      dragging = false;
      ignoreGesture = false;
      downPoint[0] = x;
      downPoint[1] = y;
      downLocalPoint[0] = local_x;
      downLocalPoint[1] = local_y;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A down at or beyond the left or top edge maps to 0 or less and is refused.
        if (local_x <= 0 || local_y <= 0) {
          return false;
        }
        dragging = false;
        downPoint[0] = x;
        downPoint[1] = y;
        downLocalPoint[0] = local_x;
        downLocalPoint[1] = local_y;
        scheduleLongPress(local_x, local_y);
        return true;

      case MotionEvent.ACTION_MOVE:
        // Crossing the slop starts a stroke: the long press is cancelled and the down point and
        // current point are sent forced, so the stroke begins where the finger landed.
        if (!dragging && Math.max(Math.abs(x - downPoint[0]), Math.abs(y - downPoint[1])) > touchSlop) {
          cancelLongPress();
          notifyDraw(downLocalPoint[0], downLocalPoint[1], true);
          notifyDraw(local_x, local_y, true);
          dragging = true;
        } else if (dragging) {
          notifyDraw(local_x, local_y, false);
        }
        return true;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        cancelLongPress();
        // A stroke ends with a forced final point and then -1, -1; a tap or held press sends no
        // draw events.
        if (dragging) {
          notifyDraw(local_x, local_y, true);
          notifyDraw(-1, -1, true);
        }
        return true;

      default:
        return false;
    }
  }
}
