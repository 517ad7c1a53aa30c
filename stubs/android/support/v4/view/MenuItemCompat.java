// Stands in for android.support.v4.view.MenuItemCompat (support library, obfuscated member names):
// the action view calls the app makes on a menu item.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
    private MenuItemCompat() {
    }

    /**
     * a(item): takes the action view (the progress spinner) off the item, so its icon shows again.
     */
    public static void a(final MenuItem item) {
        item.setActionView(null);
    }

    /**
     * b(item): shows an indeterminate progress spinner in place of the item's icon. A menu item
     * gives no Context, so the spinner is made with the application.
     */
    public static void b(final MenuItem item) {
        final ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
