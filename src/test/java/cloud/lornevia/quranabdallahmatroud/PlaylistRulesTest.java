/*
 * Checks the Playlist rules the episode list relies on, without any screen. It covers how next and
 * previous pick indices under each repeat mode and play order, and that a playlist saved by
 * FileStore and loaded back matches the one built from resources. It also checks how FileStore
 * reports missing and unreadable files, how Expander turns a feed and a live stream into items,
 * and how dates and durations parse. Most tests start from embedded, which builds the bundled
 * playlist from its resource path.
 */
package cloud.lornevia.quranabdallahmatroud;

import static cloud.lornevia.quranabdallahmatroud.Playlist.AdvanceTrigger.MANUAL;
import static cloud.lornevia.quranabdallahmatroud.Playlist.AdvanceTrigger.TRACK_COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** The rules the episode list rests on: moving in a playlist, its copies, storing it, expanding a feed, dates. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * The same resource path the list's playlist uses in the playback tests.
     */
    private static final String PATH = "Podcast24069/podcast_playlist_645681_409637_24069";
    private static final String FEED = "http://podcast.example.invalid/feed.xml";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndPlayOrder() {
        final Playlist playlist = embedded(PATH, Playlist.PlayOrder.SEQUENTIAL);
        // The fresh playlist's first next lands on 0, then 1, then 2; under SEQUENTIAL, a
        // completed track moves on just as a manual step does.
        assertEquals(0, playlist.next(MANUAL));
        assertEquals(1, playlist.next(MANUAL));
        assertEquals(2, playlist.next(TRACK_COMPLETED));
        // With OFF at the last index, next returns -1 and the current index stays at 2; previous
        // at 0 likewise returns -1 and stays at 0.
        assertEquals(-1, playlist.next(MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from 0 wraps to 2 and a completion at 2 wraps to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(TRACK_COMPLETED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a completion keeps the current index 0, while a manual next from 2
        // still moves and wraps to 0.
        assertEquals(0, playlist.next(TRACK_COMPLETED));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Thirty steps alternate next and previous under SHUFFLE; each must land on a valid index
        // different from the one before.
        for (int i = 0; i < 30; i++) {
            final int before = playlist.getCurrentIndex();
            final int index = i % 2 == 0 ? playlist.next(MANUAL) : playlist.previous();
            assertTrue(playlist.isValidIndex(index));
            assertNotEquals(before, index);
        }
    }

    @Test
    public void storedAndEmbeddedCopiesAreTheSamePlaylist() throws Exception {
        final Playlist embedded = embedded(PATH, Playlist.PlayOrder.SEQUENTIAL);
        // Captured before the save, so the stored timestamp must fall between this and the time
        // read after the load.
        final long before = System.currentTimeMillis();
        new Playlist.FileStore(embedded).save(app, "copy.json");

        final Playlist.FileStore store = new Playlist.FileStore();
        store.load(app, "copy.json");
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        final Playlist loaded = new Playlist(store, app);
        // The reloaded copy counts as the same playlist and keeps the titles, durations, dates and
        // activity name built from resources.
        assertTrue(loaded.isSamePlaylist(embedded));
        assertEquals(3, loaded.size());
        assertEquals("Episode 3: Al-Falaq and An-Nas", loaded.getItem(2).title);
        assertEquals(312, loaded.getItem(0).duration);
        assertEquals("Tue, 03 Nov 2026 10:00:00 +0000", loaded.getItem(0).date);
        assertEquals(embedded.activityName, loaded.activityName);
        // A playlist from a different resource path is not the same playlist.
        assertFalse(loaded.isSamePlaylist(embedded("Other/playlist", Playlist.PlayOrder.SEQUENTIAL)));

        try {
            new Playlist.FileStore().load(app, "missing.json");
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
            // The manager reports NOT_FOUND
        }
        // Truncated JSON, so the file exists but cannot be read as a playlist.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        final Playlist.FileStore bad = new Playlist.FileStore();
        try {
            bad.load(app, "bad.json");
            fail("an unreadable file loads");
        } catch (FileNotFoundException e) {
            fail("an unreadable file is reported as missing");
        } catch (IOException expected) {
            // A failed read also leaves the store's state at FAILED.
            assertEquals(Playlist.FileStore.LoadState.FAILED, bad.state);
        }
    }

    @Test
    public void expanderTurnsFeedItemsIntoEpisodesOfTheSamePlaylist() {
        final Playlist embedded = embedded(PATH, Playlist.PlayOrder.SHUFFLE);
        // The podcast URL is expanded into its three episodes and the stream URL stays a single
        // item, giving four. The feed's metadata replaces the playlist's while its id and play
        // order are kept.
        final Playlist expanded = new Playlist.Expander(embedded.id, embedded.title).addTracks(
                new String[] {FEED, "http://radio.example.invalid/live"}, new String[] {"Quran Podcast", "Live"},
                new String[] {"", "Live recitation"}, new String[] {"podcast", "stream"}).build();

        assertTrue(expanded.isSamePlaylist(embedded));
        assertEquals(Playlist.PlayOrder.SHUFFLE, expanded.playOrder);
        assertEquals("Recitations of the Quran, one surah an episode.", expanded.description);
        assertEquals("http://podcast.example.invalid/cover.png", expanded.imageUrl);
        assertEquals("Abdallah Matroud", expanded.author);
        assertEquals("http://podcast.example.invalid/", expanded.link);
        assertEquals(4, expanded.size());
        final AudioItem first = expanded.getItem(0);
        assertEquals("http://podcast.example.invalid/episodes/episode1.mp3", first.uri);
        assertEquals("Episode 1: Al-Fatiha", first.title);
        assertEquals("The opening surah.", first.description);
        assertEquals("Tue, 01 Dec 2026 10:00:00 +0000", first.date);
        assertEquals("Abdallah Matroud", first.artist);
        assertEquals("Quran Podcast", first.album);
        assertEquals(AudioItem.Type.FILE, first.type);
        // itunes:duration as mm:ss, seconds and hh:mm:ss
        assertEquals(65, first.duration);
        assertEquals(42, expanded.getItem(1).duration);
        // Feed durations in different notations all come out as whole seconds, for example 65 for
        // the first episode.
        assertEquals(70, expanded.getItem(2).duration);
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);
        assertEquals("Live", expanded.getItem(3).title);

        final Playlist.Expander failing = new Playlist.Expander(embedded.id, embedded.title);
        // An unreachable feed sets the state to FAILED, and build then returns null rather than a
        // partial playlist.
        failing.addTracks(new String[] {"http://podcast.example.invalid/missing.xml"}, new String[] {"x"},
                new String[] {"x"}, new String[] {"podcast"});
        assertEquals(Playlist.Expander.ExpandState.FAILED, failing.state);
        assertNull(failing.build());
    }

    @Test
    public void feedDatesAndDurationsParse() {
        // All these forms name the same instant. 11:00 at +0100 equals 10:00 at +0000, and the ISO
        // form with fraction .5 adds 500 ms.
        assertEquals(1796119200000L, DateParser.parse("Tue, 01 Dec 2026 10:00:00 +0000").getTime());
        assertEquals(1796119200000L, DateParser.parse("01 Dec 2026 10:00 GMT").getTime());
        assertEquals(1796119200000L, DateParser.parse("Tue, 01 Dec 2026 11:00:00 +0100").getTime());
        assertEquals(1796119200000L, DateParser.parse("2026-12-01T10:00:00Z").getTime());
        assertEquals(1796119200500L, DateParser.parse("2026-12-01T12:00:00.5+02:00").getTime());
        // A date alone gives a value 36000000 ms, ten hours, before the 10:00 instant above, which
        // is the start of that day in UTC.
        assertEquals(new Date(1796083200000L), DateParser.parse("2026-12-01"));
        assertNull(DateParser.parse("yesterday"));
        // Text left over after a date makes the whole string fail to parse, as do words, the empty
        // string and null.
        assertNull(DateParser.parse("2026-12-01T10:00 and more"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));

        // 1:02:03 is 3600 + 120 + 3 = 3723 seconds; unparseable text and null give 0.
        assertEquals(3723, Playlist.Expander.parseDuration("1:02:03"));
        assertEquals(0, Playlist.Expander.parseDuration("long"));
        assertEquals(0, Playlist.Expander.parseDuration(null));
    }

    /**
     * Builds the bundled playlist with the episode screen as its detail class, loading its items
     * from resources.
     */
    private Playlist embedded(String resourcePath, Playlist.PlayOrder playOrder) {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.resourcePath = resourcePath;
        builder.playOrder = playOrder;
        builder.detailClassName = "cloud.lornevia.quranabdallahmatroud.Podcast24069_Episode";
        return builder.loadFromResources(app).build();
    }
}
