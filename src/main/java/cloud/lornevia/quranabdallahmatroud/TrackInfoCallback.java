/*
 * Implemented by Podcast24069_TrackInfoCallback, which shows the looked-up tags for one item.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * Receives the tags looked up for a track; info is null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
