/*
 * Pins the formatting rules with worked values: times below an hour as m:ss and from an hour as
 * h:mm:ss, with seconds cut off rather than rounded; short file sizes in 1000-based units; whole
 * kilobytes by division by 1024; and theme attributes read through the app theme, with black or
 * white chosen to contrast with a colour.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of TimeFormatter (play times, download sizes) and ThemeUtils (theme attributes and colours). */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void playTimesAreMinutesAndSecondsWithHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.formatTime(0));
        // 9999 ms shows as 0:09: the partial second is dropped, not rounded up.
        assertEquals("0:09", TimeFormatter.formatTime(9999));
        assertEquals("1:35", TimeFormatter.formatTime(95000));
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        // 3599999 ms is still 59:59; hours appear only from 3600000 ms.
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
        assertEquals("a negative time is none", "0:00", TimeFormatter.formatTime(-5000));
        assertEquals("1:05", TimeFormatter.formatSeconds(65));
    }

    @Test
    public void downloadTextsFillTheFormatWithReadableSizes() {
        // 1500 bytes reads as 1.5 kB and 2000000 as 2.0 MB, so units step by 1000.
        assertEquals("Downloading 1.5 kB of 2.0 MB", TimeFormatter.formatDownloadProgress(context, 1500, 2000000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 512 B", TimeFormatter.formatDownloadedBytes(context, 512, "Downloading %1$s"));
        // 2047 / 1024 truncates to 1; only 2048 gives 2.
        assertEquals(1, TimeFormatter.toKilobytes(2047));
        assertEquals(2, TimeFormatter.toKilobytes(2048));
    }

    @Test
    public void themeGivesTheToolbarStyleAndItsColourAndTheContrastIsBlackOrWhite() {
        // The screens call these with themselves, themed by the manifest's AppTheme.
        final Context context = new ContextThemeWrapper(this.context, R.style.AppTheme);
        assertEquals(R.style.ToolbarTheme, ThemeUtils.resolveAttribute(context, R.attr.toolbar_theme));
        // An attribute the theme leaves unset resolves to 0 instead of failing.
        assertEquals("an attribute the theme leaves unset", 0, ThemeUtils.resolveAttribute(context, R.attr.insetForeground));
        assertEquals(0xFF1B5E20, ThemeUtils.getThemeColor(context, R.style.ToolbarTheme));

        assertEquals(Color.WHITE, ThemeUtils.getContrastingColor(0xFF1B5E20));
        assertEquals(Color.BLACK, ThemeUtils.getContrastingColor(0xFFFFB300));
        // Grey with 128 in each channel counts as light and gets black; 127 in each channel gets
        // white, so the split lies between 127 and 128.
        assertEquals("brightness 128 is light", Color.BLACK, ThemeUtils.getContrastingColor(0xFF808080));
        assertEquals(Color.WHITE, ThemeUtils.getContrastingColor(0xFF7F7F7F));
    }
}
