/*
 * Holds the cache record for one URI as plain public fields. A copy constructor takes a snapshot,
 * and a status enum maps each value to display text. New records start at NONE, with paths as
 * empty strings rather than null.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;

/**
 * What the audio cache knows about one URI: its status, the saved play position, whether the
 * downloaded file is kept, and where the file and its partial download live.
 */
public class CacheItem {
    public boolean keep;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Play position in milliseconds.
     */
    public int progress;
    /**
     * Empty until a finished download exists; the service checks it with length() before using it.
     */
    public String filePath = "";
    public String tempPath = "";

    public CacheItem() {
    }

    /**
     * Copies every field one by one, so later assignments to either object's fields leave the
     * other alone.
     */
    CacheItem(CacheItem other) {
        keep = other.keep;
        status = other.status;
        progress = other.progress;
        filePath = other.filePath;
        tempPath = other.tempPath;
    }

    /**
     * A new item with status NONE, no keep flag and no paths.
     */
    public static CacheItem empty() {
        // Returns a new object on every call, unlike AudioItem.empty, so callers may change it
        // freely.
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /**
         * The text shown for this status; NONE has none.
         */
        public String getLabel(Context context) {
            // NONE falls to the default and gets "". A constant with no case here would get "" as
            // well.
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.cache_status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.cache_status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.cache_status_downloaded);
                case PLAYING:
                    return context.getString(R.string.cache_status_playing);
                case STREAMING:
                    return context.getString(R.string.cache_status_streaming);
                case PAUSED:
                    return context.getString(R.string.cache_status_paused);
                case STOPPED:
                    return context.getString(R.string.cache_status_stopped);
                case READY:
                    return context.getString(R.string.cache_status_ready);
                case CANCELLED:
                    return context.getString(R.string.cache_status_cancelled);
                case ERROR:
                    return context.getString(R.string.cache_status_error);
                default:
                    return "";
            }
        }
    }
}
