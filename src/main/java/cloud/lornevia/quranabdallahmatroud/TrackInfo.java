/*
 * An immutable value holding four tag strings, set once in the constructor and read through either
 * the public final fields or the matching getters. The constructor does not check for null, so the
 * never-null promise depends on whoever builds the instance.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * The tags read from an audio file. Each field is "" when the file has no such tag, never null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
