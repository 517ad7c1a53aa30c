package cloud.lornevia.quranabdallahmatroud;

import android.os.AsyncTask;

/**
 * The common type of the track-info loaders (MetadataLoader, CoverLoader, TrackInfoLoader), so
 * that the screen can hold whichever one runs and stop it with cancel(true).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
