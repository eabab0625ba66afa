/*
 * Records and renders a shared annotation layer for two sides, local and remote. Each side has
 * freehand strokes, oval drops and a live pointer. Input arrives through the performLocal and
 * performRemote methods in view pixel coordinates, and a negative x or y ends the current stroke
 * or removes the pointer. Strokes and drops go into one ordered list, while each side keeps at
 * most one pointer. Every element is painted with a pair of paints, a wider white outline first
 * and the coloured stroke on top, and configure picks each side's pair from the call role. The
 * draw overloads render everything at recorded coordinates or rescaled into a target rectangle,
 * using the view size set by onSizeChanged.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import androidx.annotation.ColorRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.m.CallContext;

import java.util.ArrayList;

/**
 * Keep stops code shrinkers such as R8 from removing or renaming the class.
 */
@Keep
public class Drawing {
    /**
     * Fraction of the view width used as a drop's full width; a 1000 px view gives 140 px drops,
     * and Drop.drawScaled applies the same fraction to the target width.
     */
    private static final float DROP_SIZE_PERCENTAGE = 0.14f;

    /**
     * Strokes and drops in insertion order, so later items paint over earlier ones; pointers live
     * outside this list and erase does not clear them.
     */
    private final ArrayList<Renderable> drawableObjects = new ArrayList<>(100);
    /**
     * Each pair holds the coloured stroke paint first and the wider white outline second; these
     * two are fixed, and localPaint and remotePaint only point at one of them each.
     */
    private final Pair<Paint, Paint> guestPaint;
    private final Pair<Paint, Paint> agentPaint;
    private final float pointerRadius;
    private Pair<Paint, Paint> localPaint;
    private Pair<Paint, Paint> remotePaint;
    /**
     * Six-digit hex string for the local side, switched together with the paints by the mode
     * setters.
     */
    private String localColor;
    private float dropWidth;
    private int viewWidth;
    private int viewHeight;

    /**
     * One pointer per side; null means no pointer is shown.
     */
    private Drawing.Pointer currentRemotePointer;
    private Drawing.Pointer currentLocalPointer;
    /**
     * The stroke still in progress per side; null means the next non-negative coordinate starts a
     * new stroke.
     */
    private Drawing.DrawnPath currentRemotePath;
    private Drawing.DrawnPath currentLocalPath;

    public Drawing(Context context) {
        guestPaint = createPaint(context, R.color.universal_colorLocalDrawing);
        agentPaint = createPaint(context, R.color.universal_colorRemoteDrawing);

        localPaint = guestPaint;
        remotePaint = agentPaint;

        localColor = "72FF00";
        pointerRadius = context.getResources().getDimension(R.dimen.universal_drawing_pointer_radius);
    }

    /**
     * The white outline is as wide as the stroke plus the outline dimension, so a 6 px stroke with
     * 4 px extra shows 2 px of white on each side. Both paints share round joins, caps and corner
     * rounding, so the outline follows the stroke shape exactly.
     */
    private static Pair<Paint, Paint> createPaint(Context context, @ColorRes int colorRes) {
        Resources resources = context.getResources();
        int color = ContextCompat.getColor(context, colorRes);
        float pathStrokeWidth = resources.getDimension(R.dimen.universal_drawing_path_stroke_width);
        float pathStrokeOutlineWidth = resources.getDimension(R.dimen.universal_drawing_path_outline_width);
        float pathCornerRadius = resources.getDimension(R.dimen.universal_drawing_path_radius_effect);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(pathStrokeWidth);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setPathEffect(new CornerPathEffect(pathCornerRadius));

        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(pathStrokeWidth + pathStrokeOutlineWidth);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setStrokeCap(Paint.Cap.ROUND);
        outline.setPathEffect(new CornerPathEffect(pathCornerRadius));

        return Pair.create(p, outline);
    }

    /**
     * A negative coordinate removes the pointer by returning null. Otherwise the existing pointer
     * moves, or a new one is created that captures the current view size for rescaling. The paint
     * only matters on creation.
     */
    private @Nullable
    Drawing.Pointer performPointer(float x, float y, @Nullable Drawing.Pointer pointer, Pair<Paint, Paint> paint) {
        if (x < 0 || y < 0) {
            return null;
        }
        if (pointer == null) {
            pointer = new Drawing.Pointer(x, y, pointerRadius, viewWidth, viewHeight, paint);
        } else {
            pointer.setPosition(x, y);
        }
        return pointer;
    }

    /**
     * Host role: the local side uses the agent pair and the remote side the guest pair, the
     * reverse of the constructor defaults.
     */
    private void setAgentMode() {
        localColor = "FFAE00";
        localPaint = agentPaint;
        remotePaint = guestPaint;
    }

    private void setGuestMode() {
        localColor = "72FF00";
        localPaint = guestPaint;
        remotePaint = agentPaint;
    }

    /**
     * Any role other than HOST falls to guest mode. Switching changes only which pair new elements
     * get; existing strokes and drops keep the paint objects they were built with.
     */
    public void configure(CallContext.Role role) {
        if (role == CallContext.Role.HOST) {
            setAgentMode();
        } else {
            setGuestMode();
        }
    }

    /**
     * Renders at recorded pixel coordinates, list first, then the local and remote pointers so
     * they stay on top.
     */
    public void draw(Canvas canvas) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).drawUnscaled(canvas);
        }

        if (currentLocalPointer != null) {
            currentLocalPointer.drawUnscaled(canvas);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.drawUnscaled(canvas);
        }
    }

    /**
     * Clears strokes and drops and forgets both in-progress strokes, so the next draw call starts
     * a new one.
     */
    public void erase() {
        drawableObjects.clear();
        currentLocalPath = null;
        currentRemotePath = null;
    }

    public String getLocalColor() {
        return localColor;
    }

    public boolean isLocalActive() {
        return currentLocalPointer != null || currentLocalPath != null;
    }

    /**
     * True when no local stroke is in progress, so the next local draw will start a new stroke.
     */
    public boolean isNewLine() {
        return currentLocalPath == null;
    }

    /**
     * Recorded coordinates belong to the old size, so all elements, pointers included, are
     * discarded rather than rescaled.
     */
    public void onSizeChanged(int viewWidth, int viewHeight) {
        erase();

        dropWidth = viewWidth * DROP_SIZE_PERCENTAGE;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        removePointers();
    }

    /**
     * Negative x or y ends the stroke: the last point is rewritten and null is returned, which
     * callers store so the next call starts fresh. A new stroke joins the list at once, so it is
     * drawn while still growing. It records the current view width as its scale reference.
     */
    public @Nullable
    DrawnPath performDraw(float x, float y, @Nullable DrawnPath path, Pair<Paint, Paint> paint) {
        if (x < 0 || y < 0) {
            if (path != null) {
                path.fixLastPoint();
            }
            return null;
        }
        if (path == null) {
            path = new DrawnPath(paint, viewWidth);
            path.start(x, y);
            drawableObjects.add(path);
        } else {
            path.lineTo(x, y);
        }

        return path;
    }

    /**
     * Passing -1, -1 removes the local pointer and closes any open local stroke.
     */
    public void performLocalCancel() {
        currentLocalPointer = performPointer(-1, -1, currentLocalPointer, localPaint);
        currentLocalPath = performDraw(-1, -1, currentLocalPath, localPaint);
    }

    /**
     * Drawing hides the local pointer; the remote pointer is unaffected.
     */
    public void performLocalDraw(float x, float y) {
        currentLocalPointer = null;
        currentLocalPath = performDraw(x, y, currentLocalPath, localPaint);
    }

    /**
     * Each valid call adds an independent oval; negative coordinates are ignored.
     */
    public void performLocalDrop(float x, float y) {
        if (x < 0 || y < 0) return;
        drawableObjects.add(new Drop(x, y, viewWidth, dropWidth, localPaint));
    }

    public void performLocalPointer(float x, float y) {
        currentLocalPointer = performPointer(x, y, currentLocalPointer, localPaint);
    }

    public void performRemoteDraw(float x, float y) {
        currentRemotePointer = null;
        currentRemotePath = performDraw(x, y, currentRemotePath, remotePaint);
    }

    public void performRemoteDrop(float x, float y) {
        if (x < 0 || y < 0) return;
        drawableObjects.add(new Drop(x, y, viewWidth, dropWidth, remotePaint));
    }

    public void performRemotePointer(float x, float y) {
        currentRemotePointer = performPointer(x, y, currentRemotePointer, remotePaint);
    }

    public void removePointers() {
        currentRemotePointer = null;
        currentLocalPointer = null;
    }

    /**
     * Recolours, in place, the stroke paint of whichever pair is currently remote. Every existing
     * stroke, drop and pointer ring sharing that paint changes too, and the pair keeps the colour
     * if configure later makes it local. Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a
     * colour name and throws IllegalArgumentException otherwise.
     */
    public void setRemotePaint(String color) {
        remotePaint.first.setColor(Color.parseColor(color));
    }

    /**
     * Same order as the unscaled draw, but each element fits itself to rect; the Rect overload
     * below differs only in integer bounds.
     */
    public void draw(Canvas canvas, RectF rect) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).drawInRectF(canvas, rect);
        }

        if (currentLocalPointer != null) {
            currentLocalPointer.drawInRectF(canvas, rect);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.drawInRectF(canvas, rect);
        }
    }

    public void draw(Canvas canvas, Rect rect) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).drawInRect(canvas, rect);
        }

        if (currentLocalPointer != null) {
            currentLocalPointer.drawInRect(canvas, rect);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.drawInRect(canvas, rect);
        }
    }

    /**
     * Three ways to render an element: at recorded pixel coordinates, or rescaled into an integer
     * or float rectangle.
     */
    interface Renderable {
        void drawInRect(Canvas canvas, Rect rect);

        void drawInRectF(Canvas canvas, RectF rect);

        void drawUnscaled(Canvas canvas);
    }

    /**
     * A Path that remembers the view width it was drawn at and the coordinate of its last moveTo
     * or lineTo.
     */
    private static class DrawnPath extends Path implements Renderable {

        private final Pair<Paint, Paint> paints;
        private final int size;
        private final Matrix matrix = new Matrix();
        private final Path scratchPath = new Path();
        private float lastX;
        private float lastY;

        DrawnPath(Pair<Paint, Paint> paint, int size) {
            this.paints = paint;
            this.size = size;
        }

        /**
         * Scales uniformly by target width over recorded width into scratchPath, leaving this path
         * intact so it can keep growing. Recorded at 1000 px and drawn into 500 px, the scale is
         * 0.5, mapping (400, 300) to (200, 150). A recorded width of 0 gives scale 1. The matrix
         * and scratch path are reused, hence reset first.
         */
        private synchronized void drawScaled(Canvas canvas, float scaleTarget) {
            matrix.reset();
            scratchPath.reset();

            // Set scale
            float scale = scaleTarget / (size != 0 ? size : scaleTarget);
            matrix.postScale(scale, scale);

            // Scale path
            transform(matrix, scratchPath);

            // Draw path
            canvas.drawPath(scratchPath, paints.second);
            canvas.drawPath(scratchPath, paints.first);
        }

        @Override
        public synchronized void drawInRect(Canvas canvas, Rect rect) {
            drawScaled(canvas, rect.width());
        }

        @Override
        public synchronized void drawInRectF(Canvas canvas, RectF rect) {
            drawScaled(canvas, rect.width());
        }

        @Override
        public synchronized void drawUnscaled(Canvas canvas) {
            canvas.drawPath(this, paints.second);
            canvas.drawPath(this, paints.first);
        }

        /**
         * Rewrites the path's final point with the last coordinate passed to moveTo or lineTo.
         */
        public void fixLastPoint() {
            setLastPoint(lastX, lastY);
        }

        public void start(float x, float y) {
            moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            super.lineTo(x, y);
            lastX = x;
            lastY = y;
        }

        @Override
        public void moveTo(float x, float y) {
            super.moveTo(x, y);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * An oval twice as wide as tall, centred on the tap point.
     */
    private static class Drop implements Renderable {

        private final Pair<Paint, Paint> paints;
        private final int size;
        private final RectF bounds;
        private final RectF scratchBounds = new RectF();
        private float centerX;
        private float centerY;

        /**
         * Size comes from the target width rather than the stored bounds: a 500 px target gives
         * half width 35 and half height 17.5. The centre is scaled by target over recorded width,
         * so (400, 300) recorded at 1000 px lands at (200, 150).
         */
        private synchronized void drawScaled(Canvas canvas, float scaleTarget) {
            float width = (scaleTarget * DROP_SIZE_PERCENTAGE) / 2f;
            float height = width / 2f;

            // Set scale
            float scale = scaleTarget / (size != 0 ? size : scaleTarget);
            float cx = centerX * scale;
            float cy = centerY * scale;

            scratchBounds.set(cx - width, cy - height, cx + width, cy + height);
            canvas.drawOval(scratchBounds, paints.second);
            canvas.drawOval(scratchBounds, paints.first);
        }

        @Override
        public synchronized void drawInRect(Canvas canvas, Rect rect) {
            drawScaled(canvas, rect.width());
        }

        @Override
        public synchronized void drawInRectF(Canvas canvas, RectF rect) {
            drawScaled(canvas, rect.width());
        }

        @Override
        public synchronized void drawUnscaled(Canvas canvas) {
            canvas.drawOval(bounds, paints.second);
            canvas.drawOval(bounds, paints.first);
        }

        /**
         * targetWidth is the full oval width; 140 gives bounds from x - 70 to x + 70 and from y -
         * 35 to y + 35.
         */
        private Drop(float x, float y, int size, float targetWidth, Pair<Paint, Paint> paints) {
            this.paints = paints;
            this.centerX = x;
            this.centerY = y;
            this.size = size;
            float dropSize = (targetWidth / 2f);
            float dropSizeY = dropSize / 2f;
            bounds = new RectF(x - dropSize,
                    y - dropSizeY,
                    x + dropSize,
                    y + dropSizeY);
        }
    }

    /**
     * A circle marker that rescales each axis separately, unlike strokes and drops, and keeps its
     * radius at any scale.
     */
    private static class Pointer implements Renderable {
        private final int viewWidth;
        private final int viewHeight;
        private final Pair<Paint, Paint> paints;
        private final Paint fillPaint;
        private float x;
        private float y;
        private float radius;

        /**
         * Draws a white outline ring, a translucent fill and the coloured ring one pixel smaller.
         * Translate with save and restore keeps later drawing unaffected.
         */
        private synchronized void drawAt(Canvas canvas, float x, float y) {
            canvas.save();
            canvas.translate(x, y);

            canvas.drawCircle(0f, 0f, radius, paints.second);
            canvas.drawCircle(0f, 0f, radius, fillPaint);
            canvas.drawCircle(0f, 0f, radius - 1f, paints.first);

            canvas.restore();
        }

        /**
         * Maps the position, as a fraction of the recorded view size, into the rect and adds its
         * left and top. With x 250 of 1000 and a rect 400 wide starting at 10, this gives 0.25 *
         * 400 + 10 = 110. A recorded size of 0 keeps the raw coordinate, still offset.
         */
        private void drawScaled(Canvas canvas, float width, float height, float offsetX, float offsetY) {
            float scaleX = x / (viewWidth != 0 ? viewWidth : width);
            float scaleY = y / (viewHeight != 0 ? viewHeight : height);

            width = width * scaleX + offsetX;
            height = height * scaleY + offsetY;
            drawAt(canvas, width, height);
        }

        @Override
        public synchronized void drawInRect(Canvas canvas, Rect rect) {
            drawScaled(canvas, rect.width(), rect.height(), rect.left, rect.top);
        }

        @Override
        public synchronized void drawInRectF(Canvas canvas, RectF rect) {
            drawScaled(canvas, rect.width(), rect.height(), rect.left, rect.top);
        }

        @Override
        public synchronized void drawUnscaled(Canvas canvas) {
            drawAt(canvas, x, y);
        }

        /**
         * Only the position changes; the view size captured at construction stays, which is why
         * onSizeChanged discards pointers.
         */
        public void setPosition(float x, float y) {
            this.x = x;
            this.y = y;
        }

        private Pointer(float x, float y, float radius, int viewWidth, int viewHeight, Pair<Paint, Paint> paints) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.paints = paints;
            // The fill is a copy of the stroke paint, so a later setRemotePaint leaves it
            // unchanged; it becomes a solid fill at alpha 255 / 5 = 51.
            this.fillPaint = new Paint(paints.first) {
                {
                    setStyle(Paint.Style.FILL);
                    setAlpha(255 / 5);
                }
            };
        }
    }
}
