/*
 * Adds bottomSpace pixels of offset under the last adapter item of a RecyclerView, and none under
 * the others.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing decorator for vertical lists: leaves the given number of pixels free below the last row,
 * so the last row can be scrolled clear of a floating button over the list.
 */
public class ItemDecorator extends RecyclerView.ItemDecoration {

    private final int mBottomSpace;

    public ItemDecorator(int bottomSpace) {
        this.mBottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Compares against the state's item count, so the space moves to the new last item when
        // items are added.
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = mBottomSpace;
        }
    }
}
