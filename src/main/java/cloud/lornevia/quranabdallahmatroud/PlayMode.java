/*
 * Saved by name, so renaming a constant breaks reading an already saved preference.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * How an episode plays: streamed from its URI, or downloaded to the cache first. Stored by name
 * as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
