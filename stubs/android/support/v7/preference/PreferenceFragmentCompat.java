// Stands in for android.support.v7.preference.PreferenceFragmentCompat (support library), on
// the framework android.app.Fragment: shows the current preference screen as a list of rows with
// title and summary.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** Made in onCreate before onCreatePreferences() runs. */
    protected PreferenceManager preferenceManager;
    /** A screen has been set. */
    protected boolean havePreferences;
    /** The list view exists, so a screen set now is bound at once (through message 1). */
    protected boolean initDone;
    /** Message 1 binds the current screen to the list. */
    protected Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (msg.what == 1) {
                bindPreferences();
                return true;
            }
            return false;
        }
    });

    private ListView list;

    /**
     * Sets up the preferences; called at the end of onCreate.
     */
    public abstract void onCreatePreferences();

    /**
     * The current preference screen, null when none is set.
     */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /**
     * The current screen's preference with that key, null when there is none.
     */
    public Preference findPreference(final String key) {
        return (preferenceManager == null || preferenceManager.preferenceScreen == null)
                ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    /**
     * Calls onCreatePreferences() with no arguments; the support library's abstract
     * onCreatePreferences takes the saved-state Bundle and a root key String.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity theme needs no preferenceTheme here, whereas the support library's onCreate
        // throws IllegalStateException without one.
        preferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                final Object preference = parent.getItemAtPosition(position);
                // Only ListPreference rows respond to a tap; in the support library any enabled
                // Preference runs its click listener, fragment or intent.
                if (preference instanceof ListPreference) {
                    ((ListPreference) preference).showDialog();
                }
            }
        });
        return list;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePreferences) {
            bindPreferences();
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        if (preferenceManager != null && preferenceManager.preferenceScreen != null) {
            preferenceManager.preferenceScreen.adapter = null;
        }
        list = null;
        initDone = false;
        super.onDestroyView();
    }

    /**
     * Shows the current screen's preferences in the list, one row (title, summary) each.
     */
    private void bindPreferences() {
        final PreferenceScreen screen = (preferenceManager == null) ? null : preferenceManager.preferenceScreen;
        if (list == null || screen == null) {
            return;
        }
        final PreferenceAdapter adapter = new PreferenceAdapter(screen);
        screen.adapter = adapter;
        list.setAdapter(adapter);
    }

    private static final class PreferenceAdapter extends BaseAdapter {
        private final PreferenceScreen screen;

        PreferenceAdapter(final PreferenceScreen screen) {
            this.screen = screen;
        }

        @Override
        public int getCount() {
            return screen.preferences.size();
        }

        @Override
        public Preference getItem(final int position) {
            return screen.preferences.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Only list preferences react to a tap; other rows (categories) are labels.
         */
        @Override
        public boolean isEnabled(final int position) {
            return getItem(position) instanceof ListPreference;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows use the framework's simple_list_item_2 with title and summary only, with no
            // icon and none of the support library's preference layouts.
            final View row = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            final Preference preference = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            final TextView summaryView = row.findViewById(android.R.id.text2);
            summaryView.setText(preference.summary);
            summaryView.setVisibility((preference.summary == null || preference.summary.length() == 0)
                    ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
