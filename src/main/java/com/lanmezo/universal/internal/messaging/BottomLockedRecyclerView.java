/*
 * Keeps a vertical message list anchored to its newest item when its height changes, such as when
 * the keyboard opens or closes: shrinking always scrolls to the last item, while growing does so
 * only when the last item was fully visible.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BottomLockedRecyclerView extends RecyclerView {

    public BottomLockedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both old sizes are 0 on the first layout, so the initial sizing never triggers a scroll.
        if (oldw <= 0 && oldh <= 0) {
            return;
        }

        final Adapter adapter = getAdapter();
        final LayoutManager layoutManager = getLayoutManager();

        // findLastCompletelyVisibleItemPosition below exists only on LinearLayoutManager, so other
        // managers are left alone.
        if (adapter == null || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        final int itemCount = adapter.getItemCount();

        if (itemCount <= 0) {
            return;
        }

        // Changes in width alone leave the scroll position unchanged.
        if (h == oldh) {
            return;
        }

        final boolean isShrinking = h < oldh;
        final int lastCompletelyVisibleItemPos = ((LinearLayoutManager)layoutManager).findLastCompletelyVisibleItemPosition();

        // When shrinking, always scroll to the end. When growing, scroll only if
        // findLastCompletelyVisibleItemPosition reported the last item.
        if (!isShrinking && lastCompletelyVisibleItemPos != itemCount - 1) {
            return;
        }

        scrollToPosition(adapter.getItemCount() - 1);
    }
}
