// Stands in for android.support.v7.widget.LinearLayoutManager (support library): scrolling and the
// first visible row of the vertical RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(final Context context) {
    }

    /**
     * Scrolls the list so the row at position is at its top (as far as the list can scroll), at
     * the list's next layout.
     */
    public void scrollToPosition(final int position) {
        // Puts the row at the top; LinearLayoutManager in the support library scrolls only enough
        // to show it.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    /**
     * Position of the first row wholly visible, -1 when none is (or no list is set).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return (recyclerView == null) ? -1 : recyclerView.firstCompletelyVisibleRow();
    }
}
