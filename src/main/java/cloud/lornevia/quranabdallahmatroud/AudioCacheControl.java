/*
 * Gives read-only access to cache entries by key, together with the callback that AudioCacheMap
 * fires when a key's status actually changes.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * Read access to the audio cache, as the episode list needs it.
 */
public interface AudioCacheControl {
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String from, CacheItem.CacheStatus status);
    }
}
