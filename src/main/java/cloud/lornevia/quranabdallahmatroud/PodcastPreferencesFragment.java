/*
 * Shows the podcast_preferences screen and keeps the summary of each list preference equal to its
 * chosen entry. onResume sets the play-mode summary and starts listening for preference changes,
 * onPause stops listening, and onSharedPreferenceChanged refreshes the summary of whichever list
 * preference changed.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate. The old screen's onDetached() is called only when a different
     * screen replaces it. Message 1 is posted only when initDone is set and none is already queued.
     */
    @Override
    public final void onCreatePreferences() {
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        boolean screenChanged;
        PreferenceScreen screen = preferenceManager.inflateFromResource(R.xml.podcast_preferences,
                getPreferenceScreen());

        // Identity comparison: the stored screen is replaced, and the old one detached, only when
        // inflation returned a different object.
        if (screen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        if (screenChanged) {
            if (screen != null) {
                havePreferences = true;
                if (initDone && !handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }

        // Looked up after the screen is installed and used in onResume. The cast requires
        // DEFAULT_PLAY_MODE to be a ListPreference in the XML.
        this.playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry returns null when the stored value matches none of the list's entries, so the
        // saved value must be one of them.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            // Registered here and unregistered in onPause, so changes trigger callbacks only while
            // the fragment is resumed.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // A key that is not on this screen gives null, which fails the instanceof test and is
        // ignored, as is any preference that is not a list.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
