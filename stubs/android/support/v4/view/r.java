// Stands in for android.support.v4.view.r of the obfuscated support library (a ViewCompat helper):
// the one call the app makes, handed on to android.view.View.
package android.support.v4.view;

import android.view.View;

public class r {
    private r() {
    }

    /** postInvalidateOnAnimation(view): redraws the view on the next animation frame. */
    public static void c(final View view) {
        view.postInvalidateOnAnimation();
    }
}
