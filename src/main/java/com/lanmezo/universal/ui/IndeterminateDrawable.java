/*
 * Draws an arc that grows, shrinks and spins, as an indeterminate progress indicator. Three
 * ObjectAnimators, played together in one AnimatorSet, write the rotation, startAngle and endAngle
 * properties through their public setters. Each setter invalidates the drawable, and draw renders
 * the arc from those three angles. The Builder collects the paint, padding and durations. The
 * constructor derives the final inset from them and creates the animator. Bounds are reduced to a
 * centered square before drawing.
 */
package com.lanmezo.universal.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.lanmezo.universal.R;

@Keep
public class IndeterminateDrawable extends Drawable implements Animatable {

    /**
     * Half a pixel of inset added beyond the padding and half the stroke width, leaving room for
     * the antialiased stroke edges.
     */
    private static final float EXTRA_PADDING_SAFE_ZONE = 0.5f;

    /**
     * Angles in degrees, written only by the animators through the setters below.
     */
    private float rotation;
    private float endAngle;
    private float startAngle;

    private final Animator animator;
    private final Paint paint;

    private final float padding;

    private final RectF drawingBounds = new RectF();

    @Override
    public void draw(Canvas canvas) {
        // Example: rotation 30, startAngle 90 and endAngle 270 draw an arc that starts at 120
        // degrees and sweeps 180; useCenter false draws only the stroke, not a wedge.
        canvas.drawArc(drawingBounds, rotation + startAngle, endAngle - startAngle, false, paint);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the stroked arc pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Used by IndeterminateImageView to decide whether to call start or stop.
     */
    public boolean isStarted() {
        return animator.isStarted();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        drawingBounds.set(bounds);
        final float width = bounds.width();
        final float height = bounds.height();
        // Centers a square in non-square bounds. Example: 200x100 bounds with a padding of 10.5
        // give left 50 and top 0, so the inset is (60.5, 10.5) and the arc is drawn in the 79x79
        // square from (60.5,10.5) to (139.5,89.5).
        final float left = Math.max(0f, (width - height) / 2f);
        final float top = Math.max(0f, (height - width) / 2f);
        drawingBounds.inset(left + padding, top + padding);
    }

    @Override
    public void setAlpha(int alphaValue) {
        this.paint.setAlpha(alphaValue);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public void setEndAngle(float endAngle) {
        this.endAngle = endAngle;
        // Every animation frame calls a setter, and invalidateSelf schedules the redraw that shows
        // the new angle.
        invalidateSelf();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        invalidateSelf();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidateSelf();
    }

    @Override
    public void start() {
        // The guard stops a second start from restarting the animation at its first frame.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        if (animator.isStarted()) {
            // end(), unlike cancel(), also sets the animated properties to their end values.
            animator.end();
        }
    }

    private IndeterminateDrawable(Builder builder) {
        super();
        this.paint = builder.paint;
        // The stroke is centered on the arc's path, so half its width extends outward. Example: a
        // 0px padding with an 8px stroke gives 0 + 4 + 0.5 = 4.5px.
        this.padding = builder.padding + (paint.getStrokeWidth() / 2f) + EXTRA_PADDING_SAFE_ZONE;
        // Built last because the animators target this instance; paint and padding are already set
        // by this point.
        animator = IndeterminateAnimators.createAnimator(this, builder);
    }

    private static final class IndeterminateAnimators {

        private static Animator createRotationAnimator(IndeterminateDrawable instance, Builder builder) {
            // 0 to 719 degrees per cycle is just under two full turns. The linear interpolator
            // keeps the spin speed constant, and the cycle restarts indefinitely.
            final ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(instance, "rotation", new float[]{0f, 719f});
            rotationAnimator.setDuration(builder.rotationDuration);
            rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            return rotationAnimator;
        }

        private static Interpolator createEndInterpolator() {
            final Path path = new Path();
            // The end angle reaches only 10% of its travel at half the cycle and then catches up
            // along the curve to 100%.
            path.lineTo(0.5f, 0.1f);
            path.cubicTo(0.7f, 0.15f, 0.6f, 0.75f, 1, 1);
            return PathInterpolatorCompat.create(path);
        }

        static Animator createAnimator(IndeterminateDrawable instance, Builder builder) {
            final AnimatorSet animatorSet = new AnimatorSet();
            // All three run at once; start and end share sweepDuration, so they stay in phase,
            // while rotation repeats on its own period.
            animatorSet.playTogether(
                    createStartAngleAnimator(instance, builder),
                    createEndAngleAnimator(instance, builder),
                    createRotationAnimator(instance, builder)
            );
            return animatorSet;
        }

        private static Animator createStartAngleAnimator(IndeterminateDrawable instance, Builder builder) {
            final ObjectAnimator startAngleAnimator = ObjectAnimator.ofFloat(instance, "startAngle", new float[]{0f, 359f});
            startAngleAnimator.setDuration(builder.sweepDuration);
            startAngleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            startAngleAnimator.setRepeatMode(ObjectAnimator.RESTART);
            startAngleAnimator.setInterpolator(createStartInterpolator());
            return startAngleAnimator;
        }

        private static Interpolator createStartInterpolator() {
            final Path path = new Path();
            // The start angle reaches 85% of its travel at half the cycle, well ahead of the end
            // angle, and then moves linearly to 100%.
            path.cubicTo(0.3f, 0f, 0.1f, 0.75f, 0.5f, 0.85f);
            path.lineTo(1, 1);
            return PathInterpolatorCompat.create(path);
        }

        private static Animator createEndAngleAnimator(IndeterminateDrawable instance, Builder builder) {
            final ObjectAnimator endAngleAnimator = ObjectAnimator.ofFloat(instance, "endAngle", new float[]{0f, 360f});
            endAngleAnimator.setDuration(builder.sweepDuration);
            endAngleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            endAngleAnimator.setRepeatMode(ObjectAnimator.RESTART);
            endAngleAnimator.setInterpolator(createEndInterpolator());
            return endAngleAnimator;
        }
    }

    public static class Builder {
        private final DisplayMetrics displayMetrics;

        private final Paint paint;

        private float padding = 0f;
        /**
         * Durations are in milliseconds and can be changed through the setters below before build.
         */
        private int sweepDuration = 1333;
        private int rotationDuration = 6665;

        public Builder(Context context) {
            final Resources res = context.getResources();
            this.displayMetrics = res.getDisplayMetrics();
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            // The default stroke of 4dp is converted to pixels with the display metrics, for
            // example 8px at a density of 2.
            this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));
            final TypedValue color = new TypedValue();
            // If the theme does not resolve colorAccent, the color falls back to black.
            this.paint.setColor(context.getTheme().resolveAttribute(R.attr.colorAccent, color, true) ? color.data : Color.BLACK);
        }

        public IndeterminateDrawable build() {
            return new IndeterminateDrawable(this);
        }

        /**
         * Sets color of the drawable. Default {@code colorAccent} theme's color.
         */
        public Builder color(final int color) {
            this.paint.setColor(color);
            return this;
        }

        /**
         * Sets padding around the drawable in <b>pixels</b>.
         * Default {@code 0px}.
         */
        public Builder padding(final float padding) {
            this.padding = padding;
            return this;
        }

        /**
         * Sets padding around the drawable in <b>dips</b>.
         * Default {@code 0dp}.
         */
        public Builder paddingDp(final int padding) {
            // The dp value is converted immediately; a later call to padding or paddingDp replaces
            // it, so the last call wins.
            this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, displayMetrics);
            return this;
        }

        /**
         * Sets duration of the rotation animation.
         * Default {@code 6665ms}.
         */
        public Builder rotationDuration(final int ms) {
            this.rotationDuration = ms;
            return this;
        }

        /**
         * Sets stroke width of the arc in <b>pixels</b>.
         * Default {@code 4dp}.
         */
        public Builder strokeWidth(final float width) {
            this.paint.setStrokeWidth(width);
            return this;
        }

        /**
         * Sets stroke width of the arc in <b>dips</b>.
         * Default {@code 4dp}.
         */
        public Builder strokeWidthDp(final int width) {
            this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics));
            return this;
        }

        /**
         * Sets duration of the start and end angle animations.
         * Default {@code 1333ms}.
         */
        public Builder sweepDuration(final int ms) {
            this.sweepDuration = ms;
            return this;
        }
    }
}
