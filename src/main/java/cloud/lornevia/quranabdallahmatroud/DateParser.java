/*
 * Turns feed and playlist date text into a Date. It picks one family of patterns from the text's
 * shape and tries each pattern strictly until one consumes the whole string. parse trims the text
 * and sends ISO-looking text through normalizeFraction, or RFC 822 text through two rewrites.
 * parseWith then does the matching, with UTC as the default zone.
 */
package cloud.lornevia.quranabdallahmatroud;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and playlists: RFC 822 as in RSS pubDate ("Tue, 01 Dec 2026 10:00:00
 * +0000", "01 Dec 2026 10:00 GMT") and ISO 8601 ("2026-12-01T10:00:00Z", "2026-12-01T10:00:00.5+02:00",
 * "2026-12-01").
 */
public final class DateParser {
    /**
     * RFC 822 forms, read after the optional day name ("Tue, "), which is dropped because feeds
     * often name the wrong day. Pattern letter z also accepts "+0000".
     */
    private static final String[] RFC822_PATTERNS = {
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm z"
    };

    /**
     * ISO 8601 forms, with the offset as "+02:00" or "+0200"; the ones without a zone are read as
     * UTC.
     */
    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is null, empty or in neither format.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }

        final String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return null;
        }

        Date result = null;

        // Text starting with a digit and with a dash at index 4, such as "2026-12-01", goes the
        // ISO way; anything else goes the RFC way, e.g. "01 Dec 2026 10:00 GMT", whose index 4 is
        // a letter.
        if (Character.isDigit(trimmed.charAt(0)) && trimmed.length() >= 10 && trimmed.charAt(4) == '-') {
            // Fractions of a second other than three digits are cut or padded to three.
            result = parseWith(ISO8601_PATTERNS, normalizeFraction(trimmed));
        } else {
            // Drops a leading day name of 3 to 9 letters with its comma and spaces, so "Tuesday,
            // 01 Dec ..." works as well as "Tue, 01 Dec ...".
            final String withoutDay = trimmed.replaceFirst("^[A-Za-z]{3,9},\\s*", "");
            // A trailing " UT" zone is rewritten as " GMT", e.g. "01 Dec 2026 10:00 UT" becomes
            // "01 Dec 2026 10:00 GMT".
            result = parseWith(RFC822_PATTERNS, withoutDay.replaceFirst("\\s(UT)$", " GMT"));
        }

        return result;
    }

    /**
     * Patterns are tried in array order and the first one that reads the whole text wins.
     */
    private static Date parseWith(String[] patterns, String text) {
        for (String pattern : patterns) {
            // A new formatter for each attempt, because SimpleDateFormat keeps parse state; parse
            // can then run on any thread.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            // Applies only to patterns without a zone; text with an offset or zone name uses that
            // instead.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(text, position);

            // The whole text must be read, so "2026-12-01T10:00" is not taken as a bare date.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }

        return null;
    }

    private static String normalizeFraction(String text) {
        // The fraction has to sit right after "yyyy-MM-ddTHH:mm:ss", at index 19; otherwise the
        // text is returned unchanged.
        final int dot = text.indexOf('.', 19);
        if (dot != 19) {
            return text;
        }

        int end = dot + 1;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }

        String fraction = text.substring(dot + 1, end);
        if (fraction.length() == 0) {
            return text;
        }
        // Example: ".5" becomes ".500" and ".123456" becomes ".123", so
        // "2026-12-01T10:00:00.5+02:00" matches the three-digit SSS patterns.
        fraction = (fraction + "00").substring(0, 3);

        return text.substring(0, dot + 1) + fraction + text.substring(end);
    }
}
