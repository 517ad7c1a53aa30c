// Stands in for android.support.v7.app.ActionBar (support library): wraps the window's
// android.app.ActionBar.
package android.support.v7.app;

/**
 * Unlike the library's abstract ActionBar, every call here goes straight to the wrapped framework
 * bar.
 */
public class ActionBar {
    final android.app.ActionBar actionBar;

    ActionBar(final android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void show() {
        actionBar.show();
    }

    public void setDisplayShowTitleEnabled(final boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(final boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(final boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(final int resId) {
        actionBar.setTitle(resId);
    }
}
