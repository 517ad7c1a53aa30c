// Stands in for android.support.v4.view.ViewCompat (support library): the one call the app makes,
// handed on to android.view.View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    private ViewCompat() {
    }

    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(final View view) {
        view.postInvalidateOnAnimation();
    }
}
