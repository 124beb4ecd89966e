/*
 * Draws grid lines between RecyclerView cells using the theme's listDivider drawable.
 * getItemOffsets reserves mSize pixels to the right of and below each cell that is not in the last
 * column or last row. onDraw paints the divider into exactly that space, and both decide by the
 * same adapter-position arithmetic. Without a theme divider, both do nothing.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid dividers: draws the theme's list divider below and to the right of every cell that has a
 * neighbour there, and leaves room for it. Both lines take the divider's thickness (its intrinsic
 * height, at least 1 px).
 */
public class GridDecorator extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;
    private int mSize;

    public GridDecorator(Context context) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        // Used for both line widths. A divider with no intrinsic height (-1) or a height of 0
        // still takes 1 px.
        mSize = mDivider != null ? Math.max(mDivider.getIntrinsicHeight(), 1) : 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int spanCount = getSpanCount(parent);
        int childCount = parent.getChildCount();
        int itemCount = state.getItemCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Views with no adapter position, such as ones being removed, get no lines.
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Below the cell, unless it is in the last row
            if (!isLastRow(position, spanCount, itemCount)) {
                int left = child.getLeft() - params.leftMargin;
                // The horizontal line reaches mSize past the cell's right edge, so it also fills
                // the square where it crosses the vertical line.
                int right = child.getRight() + params.rightMargin + mSize;
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mSize;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }

            // Right of the cell, unless it is in the last column
            if (!isLastColumn(position, spanCount)) {
                int top = child.getTop() - params.topMargin;
                int bottom = child.getBottom() + params.bottomMargin;
                int left = child.getRight() + params.rightMargin;
                int right = left + mSize;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = getSpanCount(parent);
        // Space is added only on the right and bottom, so the outer edges of the grid get none.
        int right = isLastColumn(position, spanCount) ? 0 : mSize;
        int bottom = isLastRow(position, spanCount, state.getItemCount()) ? 0 : mSize;
        outRect.set(0, 0, right, bottom);
    }

    private int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // Any other layout manager counts as one column. Every cell is then in the last column,
        // and only horizontal lines appear.
        return 1;
    }

    private boolean isLastColumn(int position, int spanCount) {
        // Counts each item as one span; with 3 spans, positions 2, 5 and 8 end a row.
        return (position + 1) % spanCount == 0;
    }

    private boolean isLastRow(int position, int spanCount, int itemCount) {
        // Finds the start of the last row. With 7 items and 3 spans, 7 % 3 = 1, so the last row
        // starts at 6. With 6 items the remainder is 0, meaning a full row of 3, so it starts at
        // 3.
        int lastRowStart = itemCount - (itemCount % spanCount == 0 ? spanCount : itemCount % spanCount);
        return position >= lastRowStart;
    }
}
