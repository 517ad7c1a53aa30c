// Stands in for android.support.v4.app.ActivityCompat (support library): the runtime permission
// calls, handed on to android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    private ActivityCompat() {
    }

    /**
     * The answer comes to activity.onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        // The support library also handles versions before runtime permissions, answering through
        // onRequestPermissionsResult; this stub needs the framework method.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity activity,
                                                               final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
