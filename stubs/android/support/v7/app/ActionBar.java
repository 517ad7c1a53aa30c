// Stands in for android.support.v7.app.ActionBar (support library, obfuscated member names): wraps
// the window's android.app.ActionBar.
package android.support.v7.app;

/**
 * Meanings of the obfuscated names, as PodcastPreferences uses them (its bar must end with the
 * title and the up arrow showing):
 * a() show, b() show the title, c(boolean) show the custom view, a(boolean) home as up,
 * b(boolean) home button enabled, a(int) title.
 */
public class ActionBar {
    final android.app.ActionBar actionBar;

    ActionBar(final android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show() */
    public void a() {
        actionBar.show();
    }

    /** setDisplayShowTitleEnabled(true) */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** setDisplayShowCustomEnabled(boolean) */
    public void c(final boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    /** setDisplayHomeAsUpEnabled(boolean) */
    public void a(final boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled(boolean) */
    public void b(final boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setTitle(int) */
    public void a(final int resId) {
        actionBar.setTitle(resId);
    }
}
