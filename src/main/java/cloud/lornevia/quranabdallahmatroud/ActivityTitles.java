/*
 * Looks up an activity's display label from its class name, which is stored relative to the
 * package in a string array resource, so callers can get screen titles by index alone.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
public class ActivityTitles {

    /**
     * The label the package manager gives the activity at that index (the application's label when
     * the activity has none of its own); "" for an index out of range or an activity not found.
     */
    public static String getTitle(Context context, int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index < 0 || index >= classNames.length) {
            return "";
        }

        final PackageManager packageManager = context.getPackageManager();
        // The array entries are relative names, so the package name and a dot go in front: an
        // entry "Main" resolves to "<package>.Main".
        final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);

        try {
            // Flag 0 asks for no extra metadata; loadLabel falls back from the activity label to
            // the application label.
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
