/*
 * Draws a framing overlay: a dimmed area outside a centred rectangle, an outline on that rectangle
 * and L-shaped marks at its corners. applyResources loads paints and corner length, then calls
 * updatePath, which fits the rectangle to the aspect ratio and inset and rebuilds the corner path.
 * draw paints only after setEnabled(true) and when isReady accepts the geometry. The setters only
 * store values, so updatePath must run again before a new ratio or inset shows.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;

class Collimator {

    private final Rect frameRect = new Rect();
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
        setStrokeCap(Cap.ROUND);
        setStrokeJoin(Join.ROUND);
    }};
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
        setStrokeCap(Cap.SQUARE);
        setStrokeJoin(Join.ROUND);
    }};
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.FILL);
    }};
    private final Path cornerPath = new Path();
    private float cornerLength;
    /**
     * With ratio 0, updatePath yields a zero-width frame, which isReady rejects.
     */
    private float aspectRatio = 0;
    /**
     * Fraction of the fitted rectangle's width and height removed from each side; isReady needs 0
     * <= inset < 1.
     */
    private float inset = 0;
    private boolean enabled = false;


    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = Math.abs(aspectRatio);

    }

    /**
     * Fits the largest rectangle of the given ratio into the view, shrinks it by inset, centres it
     * and rounds outward to whole pixels. Example: a 1000x600 view with ratio 1 and inset 0.1
     * takes the 600x600 branch because 1000 > 600. Inset removes 60 per side, leaving 480x480, and
     * centring gives the frame (260, 60, 740, 540).
     */
    void updatePath(int viewWidth, int viewHeight) {
        final RectF rect;
        if ((viewWidth / aspectRatio) <= viewHeight) {
            rect = new RectF(0, 0, viewWidth, viewWidth / aspectRatio);
        } else {
            rect = new RectF(0, 0, viewHeight * aspectRatio, viewHeight);
        }
        rect.inset(rect.width() * inset, rect.height() * inset);
        rect.offsetTo((viewWidth - rect.width()) / 2, (viewHeight - rect.height()) / 2);
        rect.roundOut(frameRect);
        // Arms are capped at half the side so the two arms on one edge never overlap.
        int y = Math.min(frameRect.height() / 2, (int) cornerLength);
        int x = Math.min(frameRect.width() / 2, (int) cornerLength);
        cornerPath.reset();
        // Each corner is its own subpath, started with moveTo, running from the vertical arm
        // through the corner to the horizontal arm.
        cornerPath.moveTo(frameRect.left, frameRect.top + y);
        cornerPath.lineTo(frameRect.left, frameRect.top);
        cornerPath.lineTo(frameRect.left + x, frameRect.top);
        cornerPath.moveTo(frameRect.right - x, frameRect.top);
        cornerPath.lineTo(frameRect.right, frameRect.top);
        cornerPath.lineTo(frameRect.right, frameRect.top + y);

        cornerPath.moveTo(frameRect.right, frameRect.bottom - y);
        cornerPath.lineTo(frameRect.right, frameRect.bottom);
        cornerPath.lineTo(frameRect.right - x, frameRect.bottom);
        cornerPath.moveTo(frameRect.left + x, frameRect.bottom);
        cornerPath.lineTo(frameRect.left, frameRect.bottom);
        cornerPath.lineTo(frameRect.left, frameRect.bottom - y);
    }

    public void draw(Canvas canvas) {

        if (!enabled || !isReady()) {
            return;
        }
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        // Four strips cover the canvas outside the frame: full width above and below, and left and
        // right strips spanning the frame's rows.
        canvas.drawRect(0f, 0f, w, frameRect.top, backgroundPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, backgroundPaint);
        canvas.drawRect(frameRect.right + 1, frameRect.top, w, frameRect.bottom + 1, backgroundPaint);
        canvas.drawRect(0, frameRect.bottom + 1, w, h, backgroundPaint);
        canvas.drawRect(frameRect, edgePaint);
        canvas.drawPath(cornerPath, cornerPaint);

    }

    /**
     * Call this only after the view has a size, since it ends by rebuilding the path from the
     * view's width and height. cornerLength is loaded before that call because updatePath reads
     * it.
     */
    public void applyResources(View view) {
        final Context context = view.getContext();
        Resources resources = context.getResources();
        edgePaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_edge_stroke_width));
        edgePaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
        edgePaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_edge));
        cornerPaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width));
        cornerPaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
        cornerPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_corner));
        cornerLength = resources.getDimension(R.dimen.universal_collimator_corner_length);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_background));
        updatePath(view.getWidth(), view.getHeight());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReady() {
        return aspectRatio > 0 && inset >= 0 && inset < 1 && frameRect.width() > 0 && frameRect.height() > 0;
    }

    public void setInset(float inset) {
        this.inset = Math.abs(inset);
    }
}
