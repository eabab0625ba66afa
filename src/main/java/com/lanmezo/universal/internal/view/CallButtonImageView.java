/*
 * Shows one call button that animates between its enabled and disabled looks. Disabling collapses
 * its LinearLayout weight to 0, fades it out and slides it off by twice the button-bar height;
 * enabling restores weight 1, alpha 1 and no offset. The first state change on a view jumps
 * straight to the target values, and later changes animate. A ColorStateList tint is reapplied
 * whenever the drawable state changes.
 */
package com.lanmezo.universal.internal.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import com.lanmezo.universal.R;

public class CallButtonImageView extends AppCompatImageView {
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Shared, never-started marker that records "already initialised" in currentAnimatorSet.
     * Because it is never started, setEnabled never cancels it.
     */
    private static final AnimatorSet idleAnimatorSet = new AnimatorSet();
    private ColorStateList tintColors;
    private CallButton type;
    private AnimatorSet currentAnimatorSet;

    public CallButtonImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Animates the weight, alpha and translationY properties together; the "weight" property goes
     * through getWeight/setWeight. Enabling overshoots slightly; disabling accelerates away.
     */
    private AnimatorSet createStateAnimatorSet(boolean enabled) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this, "weight", getWeightFor(enabled)),
                ObjectAnimator.ofFloat(this, "alpha", getAlphaFor(enabled)),
                ObjectAnimator.ofFloat(this, "translationY", getTranslationYFor(enabled))
        );

        if (enabled) {
            animatorSet.setInterpolator(overshootInterpolator);
        } else {
            animatorSet.setInterpolator(accelerateInterpolator);
        }
        return animatorSet;
    }

    private void applyTintColor() {
        setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Reapplies only when the colors vary by state.
        if (this.tintColors != null && this.tintColors.isStateful()) {
            applyTintColor();
        }
    }

    public CallButton getType() {
        return this.type;
    }

    /**
     * Reports 1 or 0 from the enabled flag when there are no LinearLayout params.
     */
    @Keep
    public float getWeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            return ((LinearLayout.LayoutParams) params).weight;
        } else {
            return isEnabled() ? 1f : 0f;
        }
    }

    private float getWeightFor(boolean enabled) {
        return enabled ? 1f : 0f;
    }

    /**
     * Stores the list so that later state changes retint; null clears the filter. A state with no
     * matching color gets 0.
     */
    public void setColorFilter(ColorStateList colors) {
        this.tintColors = colors;
        if (colors == null) {
            super.setColorFilter(null);
        } else {
            super.setColorFilter(colors.getColorForState(this.getDrawableState(), 0));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Focusability follows enabled, so a disabled, hidden button cannot take focus.
        boolean changed = enabled != isEnabled();

        super.setEnabled(enabled);
        super.setFocusable(enabled);

        if (changed) {
            //Cancel running animation
            if (currentAnimatorSet != null && currentAnimatorSet.isStarted()) {
                currentAnimatorSet.cancel();
            }

            //Reset state before animate the first time
            if (currentAnimatorSet == null) {
                setWeight(getWeightFor(enabled));
                setAlpha(getAlphaFor(enabled));
                setTranslationY(getTranslationYFor(enabled));
            } else {
                AnimatorSet animatorSet = createStateAnimatorSet(enabled);
                animatorSet.start();
                currentAnimatorSet = animatorSet;
            }
        }

        //Set idle state if not yet animated
        if (currentAnimatorSet == null) {
            // Even a first call that changes nothing sets the marker, so the next real change
            // animates.
            currentAnimatorSet = idleAnimatorSet;
        }
    }

    public void setType(CallButton type) {
        this.type = type;
        setImageResource(type.drawable);
    }

    @Keep
    public void setWeight(float weight) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Does nothing without LinearLayout params. The parent is laid out again only when the
        // value changes, since weight affects sibling sizes.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) params;
            if (linearLayoutParams.weight != weight) {
                linearLayoutParams.weight = weight;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestLayout();
                }
            }
        }
    }

    private float getTranslationYFor(boolean enabled) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A button with gravity exactly TOP slides upward; any other button slides down.
        boolean reverse = params instanceof LinearLayout.LayoutParams && (((LinearLayout.LayoutParams) params).gravity == Gravity.TOP);
        float translation = getResources().getDimension(R.dimen.universal_call_button_bar_height);

        return enabled ? 0f : (2 * (reverse ? -translation : translation));
    }

    private float getAlphaFor(boolean enabled) {
        return enabled ? 1f : 0f;
    }

}
