/*
 * A Runnable for the failure path of a track-info lookup: it only removes the retrieval dialog and
 * shows a toast, leaving the outer track-info fields and dialog 2 untouched.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info is unavailable.
 */
final class Podcast24069_ShowTrackInfoUnavailable implements Runnable {
    final  Podcast24069 outer;

    Podcast24069_ShowTrackInfoUnavailable(Podcast24069 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast24069.RETRIEVE_METADATA_DIALOG);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
