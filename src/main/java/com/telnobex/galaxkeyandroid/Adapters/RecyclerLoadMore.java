/*
 * On each scroll, reads the visible, total and first-visible counts. It clears the loading flag
 * once the total has grown past the recorded count; then, if the list is near its end, it
 * increments the page and calls onLoadMore.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Endless scrolling: calls onLoadMore with the next page number when the list is scrolled to
 * within a few rows of its end. No further call is made while a page is loading, that is until
 * the list grows or the owner calls setLoading(false).
 */
public abstract class RecyclerLoadMore extends RecyclerView.OnScrollListener {

    // Rows left below the last visible one when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 5;

    private int previousTotal = 0;
    /**
     * Starts as loading with previousTotal 0, so the first page counts as an outstanding load that
     * ends once any items appear.
     */
    private boolean loading = true;
    private int current_page = 1;

    private LinearLayoutManager mLinearLayoutManager;

    public RecyclerLoadMore(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // The list is near its end when at most five items lie below the visible window. With 20
        // items, 8 on screen and the first at position 8, 20 - 8 = 12 <= 8 + 5 = 13, so page 2 is
        // requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            current_page++;
            loading = true;
            onLoadMore(current_page);
        }
    }

    public abstract void onLoadMore(int current_page);

    /**
     * The owner reports the end of a page load here; false lets the next scroll to the end ask
     * for a page again, also when the load added nothing.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading) {
            previousTotal = mLinearLayoutManager.getItemCount();
        }
    }
}
