// Stands in for android.support.v7.widget.RecyclerView (support library): a vertical scrolling list
// holding one real child row per adapter item, built and bound through the adapter's ViewHolders.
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
 * Extends ScrollView and keeps a row for every item at once, with no recycling; the support
 * library's RecyclerView is its own ViewGroup that creates only the rows on screen and reuses them
 * as they scroll out.
 */
public class RecyclerView extends ScrollView {
    /** The rows, one per adapter item, in order. */
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    /** Row to scroll to at the next layout, -1 for none. */
    private int pendingScrollPosition = -1;

    public RecyclerView(final Context context) {
        this(context, null);
    }

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only a hint that adapter changes leave this view's own size alone.
     */
    public void setHasFixedSize(final boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(final LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    @SuppressWarnings("rawtypes")
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Drops the old adapter's rows and builds one row per item of the new one.
     */
    @SuppressWarnings("rawtypes")
    public void setAdapter(final Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        rows.removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    /**
     * Binds each existing row again to the item at its position, creates rows for new items and
     * removes rows past the item count.
     */
    @SuppressWarnings("unchecked")
    private void rebuildRows() {
        final Adapter<ViewHolder> current = (Adapter<ViewHolder>) adapter;
        final int count = (current == null) ? 0 : current.getItemCount();

        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }

        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // viewType is always 0 here, since this Adapter has no getItemViewType, which the
                // support library uses to choose the type passed to onCreateViewHolder.
                final ViewHolder holder = current.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            current.onBindViewHolder(holders.get(position), position);
        }
    }

    void scrollToRow(final int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /**
     * Index of the first row lying wholly inside the visible part of the list, -1 when none does
     * (also before the list has been laid out).
     */
    int firstCompletelyVisibleRow() {
        final int visibleTop = getScrollY() + getPaddingTop();
        final int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();

        if (visibleBottom > visibleTop) {
            for (int index = 0; index < rows.getChildCount(); index++) {
                final View row = rows.getChildAt(index);
                final int top = rows.getTop() + row.getTop();
                final int bottom = rows.getTop() + row.getBottom();
                if (top >= visibleTop && bottom <= visibleBottom) {
                    return index;
                }
            }
        }

        return -1;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // A pending position out of the rows' range is dropped, as the support library does.
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
        }
        pendingScrollPosition = -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Makes the list this adapter is set on bind its rows again.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows are rebound at once; the support library only marks the data as changed and
                // rebinds at the next layout pass.
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(final View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
