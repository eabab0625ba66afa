/*
 * Shows an IndeterminateDrawable as its image and keeps its animation running only while the view
 * is attached and its own visibility is VISIBLE. The constructor reads XML attributes into a
 * Builder and installs the resulting drawable. updateAnimation re-evaluates whether the spinner
 * should run whenever the drawable, the visibility or the attachment changes, while detaching
 * stops it directly. Size changes are passed to the drawable so it recomputes its square. fadeIn
 * and fadeOut animate alpha and change visibility, which in turn starts or stops the spinner.
 */
package com.lanmezo.universal.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.lanmezo.universal.R;

/**
 * View that handles an indeterminate drawable.
 * Animations are running when the view is visible, ignoring inherited visibility.
 */
public class IndeterminateImageView extends AppCompatImageView {

    /**
     * Stays null in edit mode because loadAttributes returns before building a drawable; every use
     * checks for null.
     */
    private IndeterminateDrawable indeterminateDrawable;

    /**
     * Reused on every resize instead of allocating a new Rect.
     */
    private final Rect bounds = new Rect();

    public IndeterminateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        // The layout editor gets no drawable and no animation.
        if (isInEditMode()) {
            return;
        }
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.universal_IndeterminateImageView, defStyle, 0);
        final IndeterminateDrawable.Builder builder = new IndeterminateDrawable.Builder(getContext());
        // Only attributes that are present override the Builder defaults, so the fallback values
        // passed to the getters are never used.
        if (a.hasValue(R.styleable.universal_IndeterminateImageView_indeterminate_color)) {
            builder.color(a.getColor(R.styleable.universal_IndeterminateImageView_indeterminate_color, Color.BLACK));
        }
        if (a.hasValue(R.styleable.universal_IndeterminateImageView_indeterminate_padding)) {
            // The padding is read as whole pixels, while the stroke width below is read as a float
            // pixel dimension; both go to the pixel setters.
            builder.padding(a.getDimensionPixelSize(R.styleable.universal_IndeterminateImageView_indeterminate_padding, 0));
        }
        if (a.hasValue(R.styleable.universal_IndeterminateImageView_indeterminate_strokeWidth)) {
            builder.strokeWidth(a.getDimension(R.styleable.universal_IndeterminateImageView_indeterminate_strokeWidth, 0f));
        }
        if (a.hasValue(R.styleable.universal_IndeterminateImageView_indeterminate_rotationDuration)) {
            builder.rotationDuration(a.getInt(R.styleable.universal_IndeterminateImageView_indeterminate_rotationDuration, 0));
        }
        if (a.hasValue(R.styleable.universal_IndeterminateImageView_indeterminate_sweepDuration)) {
            builder.sweepDuration(a.getInt(R.styleable.universal_IndeterminateImageView_indeterminate_sweepDuration, 0));
        }
        // The array is recycled before build; by then the builder already holds every value read
        // from it.
        a.recycle();
        setIndeterminateDrawable(builder.build());
    }

    private void updateAnimation() {
        if (indeterminateDrawable == null) {
            return;
        }
        final boolean attachedToWindow = ViewCompat.isAttachedToWindow(this);
        final int visibility = this.getVisibility();
        // Starts when not started, attached and VISIBLE; stops when started and either detached or
        // not VISIBLE; otherwise does nothing. Example: setting INVISIBLE while attached stops the
        // spinner.
        if (!indeterminateDrawable.isStarted() && attachedToWindow && visibility == View.VISIBLE) {
            indeterminateDrawable.start();
        } else if (indeterminateDrawable.isStarted() && (!attachedToWindow || visibility != View.VISIBLE)) {
            indeterminateDrawable.stop();
        }
    }

    /**
     * Animates transition to invisible state.
     *
     * @param gone if true the view will be gone at the end of animation, otherwise invisible
     */
    public void fadeOut(final boolean gone) {
        // Returns only if the view is already in the exact target state, so fading to GONE from
        // INVISIBLE still runs.
        if (getVisibility() == (gone ? GONE : INVISIBLE)) {
            return;
        }
        animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Changing visibility here goes through setVisibility, which stops the spinner;
                // alpha stays at 0 until fadeIn resets it.
                setVisibility(gone ? GONE : INVISIBLE);
            }
        });
    }

    /**
     * Animates transition to visible state.
     */
    public void fadeIn() {
        if (getVisibility() == VISIBLE) {
            return;
        }
        // Alpha is zeroed before the view becomes VISIBLE so it does not flash at full opacity;
        // becoming visible also starts the spinner.
        setAlpha(0f);
        setVisibility(VISIBLE);
        // Clearing the listener removes any fadeOut listener left on the view's shared animator,
        // which would otherwise hide the view at the end of this fade-in.
        animate().alpha(1f).setListener(null);
    }

    public IndeterminateDrawable getIndeterminateDrawable() {
        return indeterminateDrawable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the spinner whatever the visibility; reattaching restarts it through
        // updateAnimation.
        if (indeterminateDrawable != null && indeterminateDrawable.isStarted()) {
            indeterminateDrawable.stop();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        final IndeterminateDrawable drawable = indeterminateDrawable;
        if (drawable != null) {
            // The full view size is passed straight to onBoundsChange, so the drawable recomputes
            // its centered square without its own bounds being set.
            drawable.onBoundsChange(bounds);
        }
    }

    public void setIndeterminateDrawable(IndeterminateDrawable drawable) {
        // The drawable is installed as the image first, and then its animation is started or
        // stopped to match the current state.
        setImageDrawable(drawable);
        indeterminateDrawable = drawable;
        updateAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        // Every visibility change re-evaluates whether the spinner should run.
        super.setVisibility(visibility);
        updateAnimation();
    }
}
