/*
 * Static formatting helpers with no state. Play times are built with String.format in Locale.US,
 * so digits stay ASCII in any device language. Sizes go through the platform Formatter, which
 * follows the context's locale and units.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00".
     * For example 95000 gives "1:35" and 3723000 gives "1:02:03".
     */
    public static String formatTime(int millis) {
        // Integer division drops leftover milliseconds, e.g. 1999 gives 1 second; zero and
        // negative values both give 0.
        final int totalSeconds = (millis > 0 ? millis / 1000 : 0);
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        final int seconds = totalSeconds % 60;

        // Without hours the minutes are not capped by this branch: 3599999 ms gives 59:59, and one
        // more second gives 1:00:00.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Seconds in the form of formatTime.
     */
    public static String formatSeconds(int seconds) {
        // seconds * 1000 is int arithmetic, so inputs above 2147483 wrap around before formatting.
        return formatTime(seconds * 1000);
    }

    /**
     * Whole kilobytes (1024 bytes) in the byte count.
     */
    public static int toKilobytes(long bytes) {
        // Division truncates, e.g. 1535 bytes give 1; the cast keeps only the low 32 bits once the
        // quotient passes Integer.MAX_VALUE.
        return (int) (bytes / 1024L);
    }

    /**
     * Fills format (e.g. "Downloading %1$s of %2$s") with the bytes done and the total as short
     * readable sizes.
     */
    public static String formatDownloadProgress(Context context, long bytesCompleted, long totalBytes, String format) {
        // format is applied in the default locale and receives the two sizes as strings, so its
        // placeholders must accept strings, such as %1$s.
        return String.format(format, Formatter.formatShortFileSize(context, bytesCompleted),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills format (e.g. "Downloading %1$s") with the bytes done as a short readable size.
     */
    public static String formatDownloadedBytes(Context context, long bytesCompleted, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytesCompleted));
    }
}
