/*
 * Gives every screen the same start-up and up navigation. A subclass supplies its layout and flags
 * through the abstract hooks. onCreate applies the layout first, then makes the toolbar the action
 * bar and turns on the up arrow. A press on that arrow reaches onOptionsItemSelected, which walks
 * getParentClassNamesArray to start another screen and finish this one. NavigationHelper uses the
 * same array, together with isDetailActivity, to decide whether a screen has anywhere to go up to.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, makes R.id.toolbar the
 * action bar when the toolbar is enabled and shows the up arrow when a parent is reachable; the up
 * arrow goes to the parent named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * When false, onCreate never looks for R.id.toolbar, and the action bar is whatever the theme
     * provides.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True for a screen that shows one item of a list held by another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Decides whether onCreate turns on the up arrow; when it is false, no home item is shown to
     * reach navigateUp.
     */
    protected abstract boolean isParentReachable();

    /**
     * The app's activity classes, relative to the package; the first one is the top level.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar's colours once they are known. Nothing to do here.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int headingsColor) {
    }

    /**
     * Called when ads are loaded late. Nothing to do here; subclasses load their content ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findViewById, since R.id.toolbar only exists once the subclass's layout
        // is set; otherwise the lookup returns null and the toolbar is skipped.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        if (isParentReachable()) {
            // Checked for null because the theme may give no action bar when the toolbar is
            // disabled or absent.
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Shows the title both as the activity title and on the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by subclasses at the end of onCreateOptionsMenu(Menu), once they have inflated their
     * menu with the inflater. The menu is shown when display is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // Runs the superclass first, so its result can still veto; display then decides between
        // showing and hiding the menu the subclass inflated.
        return super.onCreateOptionsMenu(menu) && display;
    }

    /**
     * The home (up arrow) item goes up to the parent screen; other items go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // navigateUp runs only for the home item because of the short-circuit; if it finds no
        // target, the press still goes on to the superclass.
        if (item.getItemId() == android.R.id.home && navigateUp()) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the first class of getParentClassNamesArray that is not this one, clearing the
     * screens above it, and finishes this one. False when there is no such class.
     */
    private boolean navigateUp() {
        final String[] classNames = getParentClassNamesArray();
        final String packagePrefix = getPackageName() + ".";

        if (classNames != null) {
            for (String className : classNames) {
                final String fullClassName = packagePrefix + className;
                // Skips only entries that name this very class. For any screen other than the
                // first entry, the target is therefore the first (top-level) entry.
                if (!fullClassName.equals(getClass().getName())) {
                    final Intent intent = new Intent();
                    intent.setClassName(this, fullClassName);
                    // CLEAR_TOP finishes the screens above an existing instance of the target in
                    // the task, instead of stacking another copy on top of them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Finishes this screen as well, so Back does not return to it.
                    finish();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Answers whether a screen has a parent screen to go up to.
     */
    public static class NavigationHelper {

        /**
         * True for a detail screen, or for a screen that is not the first (top-level) entry of its
         * getParentClassNamesArray. The top-level list has no parent. The style names the app's
         * navigation ("material": an up arrow on the toolbar), the only one this app has, so it
         * does not change the answer.
         */
        public boolean canNavigateUp(Activity activity, String style) {
            // Only AndromoActivity subclasses carry the parent array, so any other activity never
            // counts as having a parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            final AndromoActivity andromoActivity = (AndromoActivity) activity;
            // A detail screen always has a parent, whatever its position in the array.
            if (andromoActivity.isDetailActivity()) {
                return true;
            }

            final String[] classNames = andromoActivity.getParentClassNamesArray();
            final String fullClassName = activity.getClass().getName();
            final String packagePrefix = activity.getPackageName() + ".";

            if (classNames != null) {
                for (int i = 0, n = classNames.length; i < n; ++i) {
                    // With the array {"Main", "Detail"}, Main matches at index 0 and gets false,
                    // while Detail matches at 1 and gets true. A class missing from the array
                    // falls through to false.
                    if (fullClassName.equals(packagePrefix + classNames[i])) {
                        return i > 0;
                    }
                }
            }

            return false;
        }
    }
}
