package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: a vertical list, placed by the
 * RecyclerView stand-in's rows container.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls the given row to the top at the next layout.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /**
     * The first row lying wholly inside the visible area, or RecyclerView.NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return (recyclerView == null) ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleRow();
    }
}
