// Stands in for android.support.v4.view.MenuItemCompat (support library): the action view call the
// app makes on a menu item.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    private MenuItemCompat() {
    }

    /**
     * Shows the view in place of the item's icon; null shows the icon again.
     */
    public static void setActionView(final MenuItem item, final View view) {
        // Returns void, while the support library's setActionView returns the MenuItem.
        item.setActionView(view);
    }
}
