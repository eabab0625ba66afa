/*
 * Centres each list item horizontally by giving it equal left and right offsets derived from its
 * own measured width.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CenteredItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // measure the view inside the recycler view
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                View.MeasureSpec.UNSPECIFIED);

        // The child is measured here because offsets are requested before the child is laid out;
        // its width is capped at the parent's while its height is unconstrained.
        view.measure(
                ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width),
                ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height));

        // Example: a 1080 px parent with 16 px padding on each side and a 600 px child gives (1080
        // - 32 - 600) / 2 = 224 px on each side; integer division drops an odd remainder.
        final int width = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - view.getMeasuredWidth()) / 2;

        outRect.set(width, 0, width, 0);
    }
}
