/*
 * The constants carry no data or behaviour. Because the status is kept by name, renaming a
 * constant leaves earlier stored names without a match for valueOf.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * The state of Podcast24069_PlaylistManager's last LOAD, EXPAND or SAVE, stored by name in its
 * shared preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
