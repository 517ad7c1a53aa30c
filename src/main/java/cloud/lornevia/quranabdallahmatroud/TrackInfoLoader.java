/*
 * Runs as an AsyncTask. doInBackground opens a MediaMetadataRetriever on the slice of the APK that
 * the descriptor marks, reads tags through CoverLoader's shared helper, and always releases the
 * retriever and closes the descriptor. onPostExecute then reports the result on the main thread.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packaged in the APK's assets off the main thread and hands them
 * to the same StatusListener as CoverLoader, or null when none could be read.
 */
public class TrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final CoverLoader.StatusListener statusListener;

    public TrackInfoLoader(CoverLoader.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read or closed; a missing one yields a null result without
        // touching anything.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return null;
        }
        final AssetFileDescriptor fd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset shares the APK file with everything
            // else packed in it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return CoverLoader.readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            CoverLoader.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null listener drops the result. After cancel, AsyncTask calls onCancelled instead of
        // this method, so a cancelled task reports nothing.
        if (statusListener != null) {
            statusListener.onFinishLoading(info);
        }
    }
}
