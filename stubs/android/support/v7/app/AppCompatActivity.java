// Stands in for android.support.v7.app.AppCompatActivity (support library): the members the app
// calls, handed on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Extends the framework Activity directly, whereas the support library's AppCompatActivity extends
 * FragmentActivity.
 */
public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /**
     * Makes the toolbar the window's action bar. The window's theme must have no action bar of its
     * own (a NoActionBar theme), as with the support library.
     */
    public void setSupportActionBar(final Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    /**
     * The window's action bar (the toolbar's when one was set), or null when there is none.
     */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = getActionBar();

        if (actionBar == null) {
            supportActionBar = null;
        } else if (supportActionBar == null || supportActionBar.actionBar != actionBar) {
            supportActionBar = new ActionBar(actionBar);
        }

        return supportActionBar;
    }

    /**
     * Rebuilds the options menu.
     */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Fragments of this activity are framework fragments (android.app.Fragment).
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /**
     * Called when the activity is destroyed for a configuration change; what it returns is kept
     * for the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
