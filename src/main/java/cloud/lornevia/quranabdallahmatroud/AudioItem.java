/*
 * Describes one playable entry and carries it between Android components through a Parcel. The
 * constructor sets uri, title, description and type, and album, artist, date and duration are
 * filled in later through the public fields. isRemote, isLocalFile, isAsset and isDisabled
 * classify an item from its uri and type. The service uses these checks when it picks a data
 * source. equals and hashCode cover all eight fields, while matches compares only the URI.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One episode (or stream, or file) of a playlist. Parcelable, as it travels in Intents and Bundles.
 */
public class AudioItem implements Parcelable {
    /**
     * The one empty item, with uri "", used where no item is current.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.FILE);

    /**
     * Rebuilds an item with the Parcel constructor, which reads the fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /**
     * The date as the feed wrote it (RFC 822 or ISO 8601), read with DateParser.parse.
     */
    public String date;
    /**
     * Length in seconds, 0 when unknown.
     */
    public int duration;
    /**
     * May be null, and a parcel written with a null type reads back as null.
     */
    public Type type;

    /**
     * FILE: a remote file (can be downloaded); STREAM: a live stream; PODCAST: a feed whose items
     * become the episodes; ASSET: packaged in the APK's assets; LOCAL: a file on the device.
     */
    public enum Type {
        FILE,
        STREAM,
        PODCAST,
        ASSET,
        LOCAL;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads exactly what writeToParcel writes: six strings, then the int duration, then the type's
     * enum name. Changing either order without the other shifts every later field. The name goes
     * back through Type.valueOf, so it must be one of the constants.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        duration = in.readInt();
        final String typeName = in.readString();
        type = (typeName != null ? Type.valueOf(typeName) : null);
    }

    /**
     * Always returns the same shared instance. Its uri is "", so isDisabled is true for it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe equals of two items.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * True for an http or https URI.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }

        final String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a file on the device: type LOCAL, a file: URI or an absolute path.
     */
    public boolean isLocalFile() {
        // Example: "/sdcard/a.mp3" with type FILE counts as local. These prefix tests are
        // case-sensitive, while isRemote lowercases first.
        return type == Type.LOCAL || (uri != null && (uri.startsWith("file:") || uri.startsWith("/")));
    }

    /**
     * True for an item packaged in the APK's assets.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when there is nothing to play: no URI, or a feed entry that was not expanded.
     */
    public boolean isDisabled() {
        // A PODCAST item is disabled even when it has a URI, because that URI names a feed rather
        // than audio.
        return uri == null || uri.length() == 0 || type == Type.PODCAST;
    }

    /**
     * True when the other item has the same URI (two null URIs match).
     */
    public boolean matches(AudioItem other) {
        // Title, duration and the other fields are ignored here, so an item re-read with new
        // metadata still matches.
        return other != null && ObjectUtils.equal(uri, other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }

        final AudioItem other = (AudioItem) o;
        // The int and enum fields are compared with ==, and the six string fields through
        // ObjectUtils.equal.
        return duration == other.duration
                && type == other.type
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal items get equal hashes.
        return Objects.hash(uri, title, description, album, artist, date, duration, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        dest.writeInt(duration);
        // Writes the enum by name, or null for a missing type, which the Parcel constructor reads
        // back as null.
        dest.writeString(type != null ? type.name() : null);
    }
}
