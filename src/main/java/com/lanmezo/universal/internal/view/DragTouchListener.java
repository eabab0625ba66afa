/*
 * Lets the user drag a view around its parent while keeping it inside inset margins, and slides it
 * to an edge when those margins change. The bounds Rect holds insets, not coordinates: left and
 * top are the smallest x and y, and right and bottom are gaps kept from the parent's right and
 * bottom edges. attach installs the touch listener and applies bounds once the parent has a size.
 * animateWhenReady and moveWithinBounds re-fit the view later, and reset removes the listener and
 * translation.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.util.FullscreenHelper;

public class DragTouchListener implements View.OnTouchListener {
  private final View target;
  private final View parent;
  private final Rect bounds = new Rect();
  private final int touchSlop;
  private final boolean horizontalAllowed;
  private final boolean verticalAllowed;

  private boolean touching;
  private boolean dragging;
  private float touchDownRawX;
  private float touchDownRawY;
  private float startViewX;
  private float startViewY;

  public DragTouchListener(View target, boolean horizontalAllowed, boolean verticalAllowed) {
    this.target = target;
    this.parent = (View) target.getParent();
    this.touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    this.horizontalAllowed = horizontalAllowed;
    this.verticalAllowed = verticalAllowed;
  }

  /**
   * If max is below min, as when the target is larger than the space left, min wins: clamp(16, 50,
   * 4) returns 16.
   */
  private static float clamp(float min, float value, float max) {
    return Math.max(min, Math.min(value, max));
  }

  public static void computeControlBounds(DragTouchListener listener, Rect bounds, int margin, FullscreenHelper fullscreenHelper, SystemBarConfig systemBarConfig, VideoPlayerBar videoPlayerBar, Context context) {
    boolean immersive = fullscreenHelper.isShown();
    Resources res = context.getResources();
    int buttonBarHeight = res.getDimensionPixelSize(R.dimen.universal_call_button_bar_height);
    bounds.left = margin;
    // Outside immersive mode each side is just the margin. Example in immersive mode with vertical
    // drag allowed: margin 16, top inset 24 and bar 56 give top = 96.
    bounds.top = margin + (!immersive ? 0 : listener.verticalAllowed ? systemBarConfig.getTopInset(false) + buttonBarHeight : systemBarConfig.getTopInset(false));
    bounds.right = margin + (!immersive ? 0 : systemBarConfig.getRightInset());
    bounds.bottom = margin + (!immersive ? 0 : systemBarConfig.getBottomInset() + (listener.horizontalAllowed ? buttonBarHeight : 0) + (!videoPlayerBar.isShowing() ? 0 : buttonBarHeight));
  }

  private void snapInsideBounds(final Rect bounds) {
    int parentWidth = parent.getWidth();
    int parentHeight = parent.getHeight();
    int selfWidth = target.getWidth();
    int selfHeight = target.getHeight();

    final float selfX = target.getX();
    final float selfY = target.getY();

    // Edge contact is judged against the old insets before they are replaced, so a view resting on
    // an edge follows it: old left 16 with x = 16 and new left 96 moves it to x = 96.
    final boolean snapToLeft = selfX <= this.bounds.left;
    final boolean snapToTop = selfY <= this.bounds.top;
    final boolean snapToRight = selfX >= (parentWidth - selfWidth) - this.bounds.right;
    final boolean snapToBottom = selfY >= (parentHeight - selfHeight) - this.bounds.bottom;

    this.bounds.set(bounds);
    final float min_x = this.bounds.left;
    final float max_x = (parentWidth - selfWidth) - this.bounds.right;
    final float min_y = this.bounds.top;
    final float max_y = (parentHeight - selfHeight) - this.bounds.bottom;

    float destX = clamp(min_x, snapToLeft ? min_x : snapToRight ? max_x : selfX, max_x);
    float destY = clamp(min_y, snapToTop ? min_y : snapToBottom ? max_y : selfY, max_y);

    // No animation while a finger is down, so a snap never fights a drag; any running animation is
    // cancelled before the new one starts.
    if (!touching && (selfX != destX || selfY != destY)) {
      target.animate().cancel();
      target.animate().x(destX).y(destY).setInterpolator(new AccelerateDecelerateInterpolator());
    }
  }

  private void setBoundsAndSnap(Rect bounds) {
    this.bounds.set(bounds);
    moveWithinBounds(false);
  }

  public void reset() {
    // Must pick the same view attach chose, the first child for a HorizontalScrollView, or the
    // listener would stay installed.
    View touchable = target instanceof HorizontalScrollView ? ((HorizontalScrollView) target).getChildAt(0) : target;
    touchable.setOnTouchListener(null);
    target.animate().cancel();
    target.setTranslationX(0);
    target.setTranslationY(0);
  }

  public void animateWhenReady(final Rect bounds) {
    // An unlaid-out parent reports size 0, which would give wrong limits, so the snap is posted to
    // the view's message queue to run later.
    boolean sized = parent.getWidth() > 0 && parent.getHeight() > 0;
    if (sized) {
      snapInsideBounds(bounds);
    } else {
      target.post(new Runnable() {
        @Override
        public void run() {
          snapInsideBounds(bounds);
        }
      });
    }
  }

  public void moveWithinBounds(boolean animate) {
    int targetWidth = target.getWidth();
    int targetHeight = target.getHeight();

    int parentWidth = parent.getWidth();
    int parentHeight = parent.getHeight();

    final float min_x = bounds.left;
    final float min_y = bounds.top;
    final float max_x = (parentWidth - targetWidth) - bounds.right;
    final float max_y = (parentHeight - targetHeight) - bounds.bottom;

    float currentX = target.getX();
    float currentY = target.getY();

    float destX = clamp(min_x, currentX, max_x);
    float destY = clamp(min_y, currentY, max_y);

    target.animate().cancel();

    if (animate) {
      target.animate().x(destX).y(destY);
    } else {
      target.setX(destX);
      target.setY(destY);
    }
  }

  public void attach(final Rect bounds) {
    View touchable = target instanceof HorizontalScrollView ? ((HorizontalScrollView) target).getChildAt(0) : target;
    touchable.setOnTouchListener(this);
    boolean sized = parent.getWidth() > 0 && parent.getHeight() > 0;
    if (sized) {
      setBoundsAndSnap(bounds);
    } else {
      this.target.post(new Runnable() {
        @Override
        public void run() {
          setBoundsAndSnap(bounds);
        }
      });
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Raw screen coordinates are recorded because the view moves under the finger, which would
        // shift view-relative ones.
        target.animate().cancel();
        touching = true;
        startViewX = target.getX();
        startViewY = target.getY();
        touchDownRawX = event.getRawX();
        touchDownRawY = event.getRawY();
        return true;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        touching = false;
        dragging = false;
        return true;

      case MotionEvent.ACTION_MOVE:
        float dx = event.getRawX() - touchDownRawX;
        float dy = event.getRawY() - touchDownRawY;
        // Distance is the larger axis offset; below the touch slop moves are left unhandled, and
        // once dragging starts the slop is not checked again.
        float delta = Math.max(Math.abs(dx), Math.abs(dy));
        if (!this.dragging && delta < touchSlop) {
          return false;
        }
        dragging = true;

        int parentWidth = this.parent.getWidth();
        int parentHeight = this.parent.getHeight();
        int targetWidth = this.target.getWidth();
        int targetHeight = this.target.getHeight();

        // Start position plus finger offset, clamped to the insets: parent width 1000, target 200
        // and right inset 16 give a maximum x of 784.
        target.setX(clamp(bounds.left, startViewX + dx, (parentWidth - targetWidth) - bounds.right));
        target.setY(clamp(bounds.top, startViewY + dy, (parentHeight - targetHeight) - bounds.bottom));
        return true;

      default:
        return false;
    }
  }
}
