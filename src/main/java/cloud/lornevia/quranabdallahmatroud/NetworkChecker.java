/*
 * Answers network and external storage questions for code that holds no Context. The Context comes
 * from ActivityThread.currentApplication(), and every missing piece along the way counts as not
 * connected.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for callers that hold no Context: the application is taken from
 * ActivityThread.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        final Application application = ActivityThread.currentApplication();
        // Null when called before the application object exists.
        if (application == null) {
            return false;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as in airplane mode, gives false.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /**
     * The app sets no network limits of its own, so this is isConnected.
     */
    public static boolean isNetworkAllowed() {
        return isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        // Only the fully mounted state counts; read-only and unmounted states give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
