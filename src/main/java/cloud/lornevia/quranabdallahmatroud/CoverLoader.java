/*
 * Reads the tags of one remote audio file in the background and passes a TrackInfo, or null, to
 * the listener when done. doInBackground opens a MediaMetadataRetriever on the URI and
 * readTrackInfo pulls the trimmed tags through tag(). release then frees the retriever on every
 * path, and onPostExecute hands the result on. A failure and a file with no usable tags both
 * arrive as null, so the listener cannot tell them apart.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's tags (title, artist, album, year) off the main thread and hands them
 * to the StatusListener, or null when none could be read.
 */
public class CoverLoader extends TrackInfoTask<String, TrackInfo> {
    /**
     * May be null; the result is then dropped.
     */
    private final StatusListener statusListener;

    public CoverLoader(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first URI is read; a null or missing one gives null without creating a
        // retriever.
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one for network URIs; the empty map adds no
            // request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including after readTrackInfo returns, so the retriever is freed
            // before the result leaves the method.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (statusListener != null) {
            statusListener.onFinishLoading(info);
        }
    }

    /**
     * The year falls back to the first four characters of the date tag (e.g. "20240101T000000").
     * Returns null when every tag is empty.
     */
    static TrackInfo readTrackInfo(final MediaMetadataRetriever retriever) {
        final String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            final String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // Example: date "20240101T000000" gives year "2024"; a date that does not start with
            // four digits, such as "unknown", is kept whole.
            year = date.matches("\\d{4}.*") ? date.substring(0, 4) : date;
        }
        if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    public interface StatusListener {
        void onFinishLoading(TrackInfo info);
    }
}
