package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView, built on the framework ScrollView: its one
 * child, a vertical LinearLayout, holds one row view per adapter item. Rows are made by the
 * adapter's onCreateViewHolder, kept, and bound again by onBindViewHolder whenever the adapter
 * reports a data change.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The rows' container sizes itself from its rows, so there is nothing to set.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
            requestLayout();
        }
    }

    /**
     * Returns null until an adapter is set.
     */
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Drops the old adapter's rows and shows one row per item of the new one.
     */
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.recyclerView = this;
        }
        updateRows();
    }

    // Makes the row count match the adapter's item count, then binds every row to its item.
    @SuppressWarnings("unchecked")
    void updateRows() {
        int count = (adapter == null) ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            rows.removeView(holder.itemView);
        }
        // Every item gets a row and is bound now, not only those on screen as in the library.
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < holders.size()) {
                holder = holders.get(i);
            } else {
                holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null && layoutManager.pendingScrollPosition != NO_POSITION) {
            int position = layoutManager.pendingScrollPosition;
            layoutManager.pendingScrollPosition = NO_POSITION;
            if (position < rows.getChildCount()) {
                scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
            }
        }
    }

    // The first row lying wholly inside the visible area, or NO_POSITION.
    int findFirstCompletelyVisibleRow() {
        if (!isLaidOut()) {
            return NO_POSITION;
        }
        int visibleTop = getScrollY() + getPaddingTop();
        int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int rowTop = rows.getTop() + row.getTop();
            int rowBottom = rows.getTop() + row.getBottom();
            if (rowTop >= visibleTop && rowBottom <= visibleBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /**
     * Supplies and binds the rows.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds every row, adding or removing rows when the item count changed.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows are bound at once, inside this call; the library binds them at the next
                // layout pass.
                recyclerView.updateRows();
            }
        }
    }

    /**
     * One row view and the position it is bound to.
     */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * The adapter position of this row, or NO_POSITION when the row is no longer shown.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Places the rows; it keeps the position to scroll to at the next layout.
     */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;
        int pendingScrollPosition = NO_POSITION;
    }
}
