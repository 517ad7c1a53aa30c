/*
 * Checks the track-info path: a context-menu item in group 6 shows the loading dialog, then dialog
 * 2, whose visible value fields trackInfo reads out in layout order. Stream items show status-page
 * data, tagged files their tags, and other files their own title and description.
 * statusPageParsing pins the StreamMetadata.parse rules directly, and MetadataLoader's answer when
 * nothing responds.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Track info through the list's context menu, and the SHOUTcast status page rules behind it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The stream info separates its lines with the platform separator, so the expected text is
     * built with it rather than with a fixed "\n".
     */
    private static final String NL = System.getProperty("line.separator");

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void trackInfoShowsStreamStatusFileTagsOrTheItemItself() throws Exception {
        final Podcast24069 screen = Robolectric.buildActivity(Podcast24069.class).setup().get();
        AppHost.settle();
        final Playlist playlist = Podcast24069_PlaylistManager.getCurrentPlaylist();
        final AudioItem tagged = playlist.getItem(0);
        final AudioItem untagged = playlist.getItem(1);
        // Appended last, so its index is playlist.size() - 1 and items 0 and 1 keep their
        // positions.
        playlist.items.add(new AudioItem("http://podcast.example.invalid/stream", "Live recitation",
                "Around the clock", AudioItem.Type.STREAM));
        // Tags are given for the first item's URI only; the second item has none, so it falls back
        // to its own fields.
        ShadowMediaMetadataRetriever.addMetadata(tagged.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(tagged.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Matroud");
        ShadowMediaMetadataRetriever.addMetadata(tagged.uri, MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000");

        // A stream: its song title and listener lines from the status page.
        assertEquals("Live recitation" + NL + NL + "Surah Al-Mulk, verse 1|Stream is online" + NL
                + "Listeners: 12 (10 unique)" + NL + "Peak listeners: 45" + NL + "Maximum listeners: 100" + NL
                + "Bitrate: 128 kbps|Around the clock", trackInfo(screen, playlist.size() - 1));
        // A remote file: its tags (the year from the date tag), with the item's description.
        assertEquals("Al-Fatiha|Matroud|2024|" + tagged.description, trackInfo(screen, 0));
        // A file whose tags can't be read: the item's own title and description.
        assertEquals(untagged.title + "|" + untagged.description, trackInfo(screen, 1));
    }

    @Test
    public void statusPageParsing() {
        // Fields are read in order as current listeners, status, peak, maximum, unique listeners
        // and bitrate; everything after the sixth comma is the title, commas included. The html
        // and body tags around the line do not stop the parse.
        final StreamMetadata good = StreamMetadata.parse("<html><body>12,1,45,100,10,128,Surah Al-Mulk, verse 1</body></html>");
        assertEquals("12 1 45 100 10 128 Surah Al-Mulk, verse 1", good.currentListeners + " " + good.status + " "
                + good.peakListeners + " " + good.maxListeners + " " + good.uniqueListeners + " " + good.bitrate
                + " " + good.getSongTitle());
        assertEquals("Ya-Sin, 1 & 2, \"recited\"",
                StreamMetadata.parse("3,0,5,50,2,64,Ya-Sin, 1 &amp; 2, &quot;recited&quot;").getSongTitle());

        // Every failure returns the one shared empty() instance: a page with no data line, a
        // non-numeric field ("many") and a line with only six fields.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body><h1>SHOUTcast Administrator</h1></body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>12,1,45,many,10,128,Title</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("12,1,45,100,10,128"));
        // No answer at all (nothing listens on port 1).
        assertSame(StreamMetadata.empty(), new MetadataLoader(null).doInBackground("http://127.0.0.1:1/stream"));
    }

    /**
     * Asks for an item's info as the context menu does: dialog 3 while it loads, then dialog 2, whose value lines
     * (title, then each filled field) are returned joined by "|" before the user closes it with OK.
     */
    private static String trackInfo(final Podcast24069 screen, final int index) throws Exception {
        final RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 is the track-info entry; the item id is the playlist index the info is for.
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        final Dialog loading = shadowOf(screen).getDialogById(Podcast24069.RETRIEVE_METADATA_DIALOG);
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        AppHost.settle();
        // Android's removeDialog also dismisses the dialog; Robolectric's only drops it.
        assertNull(shadowOf(screen).getDialogById(Podcast24069.RETRIEVE_METADATA_DIALOG));
        final AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        // Android's showDialog prepares a managed dialog on every show, Robolectric's only on its creation.
        screen.onPrepareDialog(2, info);
        final StringBuilder sb = new StringBuilder();
        collect(info.findViewById(R.id.scrollview), sb);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(info.isShowing());
        // Drops the leading separator; if no value field were visible the builder would be empty
        // and substring(1) would throw.
        return sb.substring(1);
    }

    private static void collect(final View view, final StringBuilder sb) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // The values (title_text, artist_text, ...), not their headings
            if (view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).endsWith("_text")) {
                sb.append('|').append(((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited depth-first in index order, so values come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
