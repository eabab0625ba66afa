/*
 * Static view helpers: copying padding once after layout, adding and removing window views while
 * discarding exceptions, selection effects on thumbnails, and conversions between fractions,
 * 16-bit integer scales and coordinates. Full range is 65535 and the in-range maximum is 65534, so
 * 65535 can carry the -1 "no value" case in the bounded pair. Local coordinates become 0..1
 * fractions of a rectangle, and the remote helpers scale fractions back to pixels.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.lanmezo.universal.Attrs2;
import com.lanmezo.universal.R;

@Keep
public class ViewUtils {

    public static final float MAX_INT = Integer.parseInt("FFFF", 16);
    public static final float MAX_IN_BOUNDS = Integer.parseInt("FFFE", 16);


    public static final int MINIMUM_TIME_INTERVAL_FOR_POINTER = 30;

    /**
     * Adds source's padding to target's once, after the next global layout; the listener removes
     * itself first so later layouts add nothing. A target top of 8 plus a source top of 24 gives
     * 32.
     */
    public static void addPaddingTakenByFitSystemWindows(final View source, final View target) {
        source.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    source.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    source.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int left = target.getPaddingLeft() + source.getPaddingLeft();
                int top = target.getPaddingTop() + source.getPaddingTop();
                int right = target.getPaddingRight() + source.getPaddingRight();
                int bottom = target.getPaddingBottom() + source.getPaddingBottom();
                target.setPadding(left, top, right, bottom);
            }
        });
    }


    /**
     * Any exception from addView is discarded without a report.
     */
    public static void addViewSilently(WindowManager wm, View view, WindowManager.LayoutParams params) {
        try {
            wm.addView(view, params);
        } catch (Exception e) {

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void applyThumbnailEffects(View view, boolean selected) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (view.getResources().getBoolean(Attrs2.universal_thumbnail_outline)) {
            if (selected && !(view.getOutlineProvider() instanceof RoundedOutlineProvider)) {
                view.setOutlineProvider(new RoundedOutlineProvider());
            }
            view.setClipToOutline(selected);

        }
        if (view.getResources().getBoolean(Attrs2.universal_thumbnail_elevation)) {
            view.setElevation(selected ? view.getResources().getDimensionPixelSize(R.dimen.universal_thumbnail_elevation) : 0);
        }
    }

    public static int floatPercentToIntPercent(float value) {
        // 0.5 gives (int)(0.5 * 65535) = 32767.
        return (int) (value * MAX_INT);
    }

    public static int floatPercentToIntPercentBounded(float value, boolean inverted) {
        // -1 maps to 65535, above the in-range maximum; inverted 0.25 gives (int)(0.75 * 65534) =
        // 49150.
        return (int) (value == -1f ? MAX_INT : (inverted ? (1f - value) : value) * MAX_IN_BOUNDS);
    }

    public static float intPercentBoundedToFloatPixel(int value, int range, boolean inverted) {
        // 65535 divides to above 1 and returns -1. 32767 with range 1080 gives 0.5 * 1080 = 540.
        float tmp = value / MAX_IN_BOUNDS;
        if (tmp > 1f) {
            return -1f;
        }
        return (inverted ? (1f - (tmp)) : tmp) * range;
    }

    public static float intPercentToFloatPercent(int value) {
        return value / MAX_INT;
    }

    /**
     * Writes the point as fractions of bounds, clamped to 0..1: bounds (100, 50, 300, 150) and
     * point (200, 200) give 0.5 and 1. Zero-size bounds write -1, -1.
     */
    public static void remapLocalCoordinates(float[] coordinates, float x, float y, RectF bounds) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        final float width = bounds.width();
        final float height = bounds.height();

        if (width == 0 || height == 0) {
            coordinates[0] = coordinates[1] = -1;
            return;
        }

        coordinates[0] = Math.max(0f, Math.min(1f, (x - bounds.left) / width));
        coordinates[1] = Math.max(0f, Math.min(1f, (y - bounds.top) / height));

    }

    /**
     * remap(5, 0, 10, 100, 200) returns 150.
     */
    public static float remap(float value, float oldMin, float oldMax, float newMin, float newMax) {
        return newMin + ((newMax - newMin) * (value - oldMin)) / (oldMax - oldMin);
    }

    public static int remap(int value, int oldMin, int oldMax, int newMin, int newMax) {
        // Divides as float and truncates toward zero.
        return (int) (newMin + (((newMax - newMin) * (value - oldMin)) / (float) (oldMax - oldMin)));
    }

    /**
     * Reverses remapLocalCoordinates without clamping: fractions are scaled by the bounds' size
     * and offset by its top-left corner.
     */
    public static void remapRemoteCoordinates(float[] coordinates, float x, float y, RectF bounds) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        final float width = bounds.width();
        final float height = bounds.height();

        coordinates[0] = (float) (bounds.left + (x * width));
        coordinates[1] = (float) (bounds.top + (y * height));

    }

    public static void removeViewSilently(WindowManager wm, View view, boolean immediate) {
        try {
            if (immediate) {
                wm.removeViewImmediate(view);
            } else {
                wm.removeView(view);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Scales fractions by the target size with no offset.
     */
    public static void remapRemoteCoordinates(float[] coordinates, float x, float y, int targetWidth, int targetHeight ){
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        coordinates[0] = x * targetWidth;
        coordinates[1] = y * targetHeight;

    }
}
