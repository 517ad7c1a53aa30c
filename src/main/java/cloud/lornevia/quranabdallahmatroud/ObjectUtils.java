/*
 * Holds one null-safe equality check, which Playlist.indexOf uses to match item URIs that may be
 * null.
 */
package cloud.lornevia.quranabdallahmatroud;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
