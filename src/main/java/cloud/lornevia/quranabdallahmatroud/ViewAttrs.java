package cloud.lornevia.quranabdallahmatroud;

/**
 * Styleable attribute arrays read by the app's custom views.
 */
final class ViewAttrs {
    static final class Styleable {
        /**
         * Index 0 is insetForeground, the drawable ScrimInsetsFrameLayout draws in the insets.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
