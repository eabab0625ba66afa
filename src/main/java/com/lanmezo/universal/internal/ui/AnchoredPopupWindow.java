package com.lanmezo.universal.internal.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

/**
 * {@link android.widget.PopupWindow PopupWindow} that can be positioned relative to an anchor
 * view, aligned to any side of it.
 */
class AnchoredPopupWindow extends PopupWindow {

    AnchoredPopupWindow(int width, int height) {
        super(width, height);
    }

    /**
     * Returns the measure spec mode for the given layout dimension.
     *
     * @param dimension The dimension to use.
     * @return The measure spec mode.
     */
    private static int measureModeFor(int dimension) {
        // WRAP_CONTENT lets the content pick its own size. Any other value is treated as an exact
        // pixel size.
        int mode;
        switch (dimension) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                mode = View.MeasureSpec.UNSPECIFIED;
                break;
            default:
                mode = View.MeasureSpec.EXACTLY;
                break;
        }
        return mode;
    }

    /**
     * Creates a measure spec from the given dimension.
     *
     * @param dimension The dimension to use.
     * @return The achievable measure spec.
     */
    private static int measureSpecFor(int dimension) {
        // For a plain pixel dimension, getSize() returns the value unchanged.
        int size = View.MeasureSpec.getSize( dimension );
        int mode = measureModeFor( dimension );
        return View.MeasureSpec.makeMeasureSpec( size, mode );
    }

    /**
     * Shows this popup window positioned relative to the anchor view.
     *
     * <p>The {@code nudgeLeft}, and {@code nudgeTop} parameters reposition the popup by the
     * specified number of many pixels, where positive numbers move the window right or bottom, and
     * negative numbers move the window left or up.
     *
     * @param anchorView The view to anchor this popup window too.
     * @param alignY     Vertical alignment: 0 centered on the anchor, 1 above it, 2 below it,
     *                   3 top edges aligned, 4 bottom edges aligned.
     * @param alignX     Horizontal alignment: 0 centered on the anchor, 1 left of it, 2 right of
     *                   it, 4 right edges aligned.
     * @param nudgeLeft  Number of pixels to override position horizontally.
     * @param nudgeTop   Number of pixels to override position vertically.
     * @param inWindow   If true, then position is relative to the anchor view's window.
     */
    void showAligned(View anchorView, int alignY, int alignX, int nudgeLeft, int nudgeTop, boolean inWindow) {
        // Clipping to the screen is enabled only for in-window placement.
        setClippingEnabled(inWindow);
        View contentView = getContentView();
        // The content is measured before showing so its size can be used in the alignment math
        // below.
        contentView.measure(
            measureSpecFor(getWidth()),
            measureSpecFor(getHeight())
        );
        int width  = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int x = nudgeLeft;
        int y = nudgeTop;
        // In-window offsets are relative to the anchor's bottom-left, as with showAsDropDown().
        // Otherwise the same corner is computed in window coordinates.
        if ( ! inWindow ) {
            int[] anchorLocation = new int[2];
            anchorView.getLocationInWindow(anchorLocation);
            x += anchorLocation[0];
            y += anchorLocation[1] + anchorView.getHeight();
        }
        // The starting position is the anchor's bottom left corner.
        switch (alignY) {
            // alignY 2 and unknown values leave y at the anchor's bottom. Example for centering:
            // anchor 40 px tall, popup 100 px, so y -= 20 + 50.
            case 0:
                y -= (anchorView.getHeight() / 2) + (height / 2);
                break;
            case 1:
                y -= anchorView.getHeight() + height;
                break;
            case 3:
                y -= anchorView.getHeight();
                break;
            case 4:
                y -= height;
                break;
        }
        switch (alignX) {
            // Unlisted alignX values keep the left edges aligned. Example: anchor 200 px wide,
            // popup 100 px, so x += 100 - 50.
            case 0:
                x += (anchorView.getWidth() / 2) - (width / 2);
                break;
            case 1:
                x -= width;
                break;
            case 2:
                x += anchorView.getWidth();
                break;
            case 4:
                // This is x += anchorWidth - width; for example a 100 px popup under a 200 px
                // anchor moves right by 100.
                x -= width - anchorView.getWidth();
                break;
        }
        if ( inWindow ) {
            PopupWindowCompat.showAsDropDown(this, anchorView, x, y, Gravity.NO_GRAVITY);
        }
        else {
            showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Shows this popup window positioned relative to the anchor view.
     *
     * @param anchorView The view to anchor this popup window too.
     * @param alignY     Vertical alignment, see {@link #showAligned}.
     * @param alignX     Horizontal alignment, see {@link #showAligned}.
     * @param inWindow   If true, then position is relative to the anchor view's window.
     */
    void showRelativeTo(View anchorView, int alignY, int alignX, boolean inWindow) {
        showAligned(anchorView, alignY, alignX, 0, 0, inWindow);
    }
}
