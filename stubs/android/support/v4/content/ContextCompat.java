// Stands in for android.support.v4.content.ContextCompat (support library): the calls the app
// makes, handed on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    protected ContextCompat() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * The started service must call startForeground soon after it starts.
     */
    public static void startForegroundService(final Context context, final Intent intent) {
        // Unlike the support library, this stub does not fall back to startService before API 26.
        context.startForegroundService(intent);
    }
}
