// Stands in for android.support.v7.preference.PreferenceManager (support library): the default
// shared preferences, preference XML inflation and the current screen.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    final Context context;
    /** The screen currently set on the fragment, null until one is. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager(final Context context) {
        this.context = context;
    }

    /**
     * The same file as android.preference.PreferenceManager's: packagename_preferences.
     */
    public static SharedPreferences getDefaultSharedPreferences(final Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Inflates the preference XML (root tag PreferenceScreen) into root, or
     * into a new screen when root is null, and returns that screen. ListPreference tags become
     * ListPreferences; any other tag (Preference, PreferenceCategory) a plain row with its title.
     */
    public PreferenceScreen inflateFromResource(final int xmlResId, final PreferenceScreen root) {
        final PreferenceScreen screen = (root != null) ? root : new PreferenceScreen();
        final XmlResourceParser parser = context.getResources().getXml(xmlResId);

        try {
            boolean rootTagSeen = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!rootTagSeen) {
                    rootTagSeen = true;
                    continue;
                }
                final String tag = parser.getName();
                final String simpleName = tag.substring(tag.lastIndexOf('.') + 1);
                // Nesting is flattened: a category's children follow it as rows of the same
                // screen, and any tag but ListPreference (a CheckBoxPreference, say) becomes a
                // plain title-and-summary row, where the support library builds the named class
                // and keeps the tree.
                if ("ListPreference".equals(simpleName)) {
                    screen.add(new ListPreference(context, parser));
                } else {
                    screen.add(new Preference(context, parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot inflate preference XML " + Integer.toHexString(xmlResId), e);
        } finally {
            parser.close();
        }

        return screen;
    }
}
