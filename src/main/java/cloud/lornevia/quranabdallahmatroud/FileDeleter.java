/*
 * Deletes the given paths in the background and reports one combined result through
 * DeleteCallback.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The callback hears, on the main thread, whether
 * every file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, or only null and empty ones, the result stays true.
        boolean success = true;
        for (final String path : paths) {
            // Null and empty paths are skipped and do not count as failures.
            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                // A file that is already gone counts as deleted.
                if (file.exists() && !file.delete()) {
                    // One failed delete makes the whole result false, but the remaining paths are
                    // still tried.
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }
}
