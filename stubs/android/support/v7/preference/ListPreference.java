// Stands in for android.support.v7.preference.ListPreference (support library): a preference whose
// value, one of its entryValues, is stored as a string in the default shared preferences under its
// key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    /**
     * Reads android:entries, android:entryValues and android:defaultValue as well.
     */
    ListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        entries = readTextArray(context, attrs, "entries");
        entryValues = readTextArray(context, attrs, "entryValues");
        final CharSequence defaultText = readText(context, attrs, "defaultValue");
        defaultValue = (defaultText == null) ? null : defaultText.toString();
    }

    /**
     * The stored value, or the default value while none is stored.
     */
    private String getValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Private here, as is getValue; the support library's findIndexOfValue and getValue are
     * public.
     */
    private int findIndexOfValue(final String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The entry shown for the current value; null when the value is none of entryValues.
     */
    public CharSequence getEntry() {
        final int index = findIndexOfValue(getValue());
        return (index >= 0 && entries != null) ? entries[index] : null;
    }

    /**
     * Offers the entries, the current one checked. Choosing one stores its value (which tells the
     * OnSharedPreferenceChangeListeners when the value changed) and closes the dialog.
     */
    void showDialog() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndexOfValue(getValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Writes the value straight into the shared preferences with no
                                // OnPreferenceChangeListener asked first, unlike the support
                                // library, which calls callChangeListener and skips the write when
                                // it returns false.
                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putString(key, entryValues[which].toString())
                                        .apply();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
