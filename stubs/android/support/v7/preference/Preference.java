// Stands in for android.support.v7.preference.Preference (support library): one row of a
// preference screen, with key, title and summary.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    /** The screen showing this preference; null once the screen is detached. */
    PreferenceScreen screen;

    /**
     * Reads android:key, android:title and android:summary from the preference XML.
     */
    Preference(final Context context, final AttributeSet attrs) {
        this.context = context;
        // Only the android: attributes are read; the support library also accepts app:key,
        // app:title and app:summary.
        final CharSequence keyText = readText(context, attrs, "key");
        this.key = (keyText == null) ? null : keyText.toString();
        this.title = readText(context, attrs, "title");
        this.summary = readText(context, attrs, "summary");
    }

    /**
     * Sets the summary; a screen bound to a list shows it at once.
     */
    public void setSummary(final CharSequence summary) {
        // Always refreshes the list, even when the summary is unchanged; the support library skips
        // an unchanged summary.
        this.summary = summary;
        if (screen != null && screen.adapter != null) {
            screen.adapter.notifyDataSetChanged();
        }
    }

    /**
     * An android: attribute's text, from the string resource it names or as written; null when
     * absent.
     */
    static CharSequence readText(final Context context, final AttributeSet attrs, final String name) {
        final int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return (resId != 0) ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    /**
     * An android: attribute's text array resource; null when absent.
     */
    static CharSequence[] readTextArray(final Context context, final AttributeSet attrs, final String name) {
        final int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return (resId != 0) ? context.getResources().getTextArray(resId) : null;
    }
}
