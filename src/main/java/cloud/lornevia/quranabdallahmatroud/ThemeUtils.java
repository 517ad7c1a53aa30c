/*
 * Stateless helpers. Two of them read a theme attribute or a style's colour through the
 * framework's theme APIs; the third picks black or white for a background colour using integer
 * arithmetic only.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public class ThemeUtils {

    /**
     * The resource the context's theme gives the attribute (e.g. the style named by toolbar_theme),
     * 0 when the theme does not set it or sets it to a plain value.
     */
    public static int resolveAttribute(Context context, int attr) {
        final TypedValue value = new TypedValue();

        // With resolveRefs false only the first level is resolved, so an attribute that points at
        // a style comes back as a reference and is not followed.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }

        // For a reference, data holds the target resource id; otherwise resourceId is returned,
        // which is 0 for a literal value such as a colour.
        if (value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }

        return value.resourceId;
    }

    /**
     * The colorPrimary that the theme (style) themeResId gives, 0 when it gives none.
     */
    public static int getThemeColor(Context context, int themeResId) {
        final TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorPrimary});

        try {
            // 0 is also the fallback, so a transparent colorPrimary and a missing one both read as
            // 0.
            return array.getColor(0, 0);
        } finally {
            // recycle sits in finally, so the TypedArray is handed back even if getColor throws.
            array.recycle();
        }
    }

    /**
     * Black on a light colour, white on a dark one: light when the weighted brightness
     * 0.299 red + 0.587 green + 0.114 blue is 128 or more.
     */
    public static int getContrastingColor(int color) {
        // In thousandths, so that exactly 128 (e.g. grey 0x808080) is not lost to rounding.
        final int luminance = 299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color);

        // e.g. pure green 0x00FF00 gives 587 × 255 = 149685 and black text, while pure red gives
        // 299 × 255 = 76245 and white text.
        return (luminance >= 128000 ? Color.BLACK : Color.WHITE);
    }
}
