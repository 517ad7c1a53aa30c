// Stands in for android.support.v7.preference.PreferenceScreen (support library): the preferences
// of one screen, in the order of the preference XML.
package android.support.v7.preference;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();
    /** The list adapter showing this screen, while it is bound to a PreferenceFragmentCompat's list. */
    BaseAdapter adapter;

    PreferenceScreen() {
    }

    void add(final Preference preference) {
        preferences.add(preference);
        preference.screen = this;
    }

    /**
     * The preference with that key, null when none has it.
     */
    public Preference findPreference(final String key) {
        for (final Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    /**
     * Detaches the screen when another replaces it: it is no longer shown and its
     * preferences no longer refresh a list.
     */
    public void onDetached() {
        adapter = null;
        for (final Preference preference : preferences) {
            preference.screen = null;
        }
    }
}
