/*
 * Checks three cache rules directly, without the screens. An AudioCacheMap of capacity three is
 * driven past its limit so it evicts, and maps are merged to show which source's values win. A
 * FileDownloader is started on a page whose MIME type is refused. An old per-podcast cache file is
 * merged into the shared one when the list opens. Each test begins from AppHost.setUp() and uses
 * AppHost.settle() before its checks, so queued work has run by then.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules, the downloader's refusal of a page, and the merge of the podcast's old cache file. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Prefix of the downloader's intent extras: each key is this prefix followed by an upper-case
     * name such as FROM_URI.
     */
    private static final String EXTRA = "cloud.lornevia.quranabdallahmatroud.extra.";
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedUnkeptItemAndMergesDownloads() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity three, with a listener that records each removal as the URI followed by its
        // success flag, for example "b true".
        final AudioCacheMap map = new AudioCacheMap(3, (uri, path, ok) -> deleted.add(uri + " " + ok));
        // k is flagged as kept before anything else is added, so it is the oldest entry.
        map.setKeepFlag("k", true);
        map.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        // Gives b a real file at the path the map chose, so the test can see that eviction deletes
        // it.
        final File b = file(map.getFilePath("b"));
        // Reading a's progress counts as a use, so b becomes the least recently used of a and b.
        map.getProgress("a");
        // c is the fourth item in a map of three, which forces one eviction.
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        // The checks follow settle(), so any work the eviction left pending, including the
        // listener call, has run.
        AppHost.settle();
        // b went: least recently used of the items not kept; k, older still, is kept.
        assertEquals(List.of("b true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.containsItem("b"));
        assertTrue(map.containsItem("k") && map.containsItem("a") && map.containsItem("c"));

        // A null listener is enough here: with capacity ten nothing is evicted.
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded("c", "/elsewhere/c.mp3");
        other.setProgress("n", 42);
        other.setStatus("a", CacheItem.CacheStatus.READY);
        final AudioCacheMap merged = new AudioCacheMap(10, null);
        // Order matters: map first, then other. c takes other's downloaded path and comes out
        // kept. n, present only in other, arrives with progress 42. a stays DOWNLOADED even though
        // other, merged later, says READY.
        merged.mergeFrom(map);
        merged.mergeFrom(other);
        assertTrue(merged.isDownloaded("c") && merged.getItem("c").keep);
        assertEquals("/elsewhere/c.mp3", merged.getFilePath("c"));
        assertEquals(42, merged.getProgress("n"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, merged.getStatus("a"));
    }

    @Test
    public void downloaderRefusesAPageAndLeavesNoFile() throws Exception {
        final List<Intent> heard = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"}) {
            filter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast." + action);
        }
        // A filter without the default category would not match intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        final File target = new File(app.getCacheDir(), "7.mp3");
        // The downloader gets a list of MIME types it must refuse; here only text/html.
        final ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://podcast.example.invalid/7.html")
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused));
        AppHost.settle();
        // Two broadcasts are heard: one before the error, then the error. Only the second is
        // examined.
        assertEquals(2, heard.size());
        final Intent error = heard.get(1);
        assertEquals("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.ERROR", error.getAction());
        // The error message is the app's MIME-type string filled with the refused type. The
        // request's URI and cache file name are echoed back.
        assertEquals(app.getString(R.string.download_error_mime_type, "text/html"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("http://podcast.example.invalid/7.html", error.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("audio_cache.dat", error.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertFalse(target.exists());
        // Neither the target nor its .tmp partial file is left behind.
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }

    @Test
    public void thePodcastsOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        final String episode2 = "http://podcast.example.invalid/episodes/episode2.mp3";
        final AudioCacheMap old = new AudioCacheMap(10, null);
        // Writes three bytes at the path the map would give this URI, so the merged item has a
        // real file.
        final File copy = file(old.getFilePath(episode2));
        old.setDownloaded(episode2, copy.getPath());
        // 42000 ms of progress, which the row shows as 0:42.
        old.setProgress(episode2, 42000);
        // The old cache uses the podcast's own file name in the app's private files directory;
        // opening the list finds it there.
        try (OutputStream out = app.openFileOutput("Podcast24069_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }

        final ActivityController<Podcast24069> list = Robolectric.buildActivity(Podcast24069.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppHost.settle();
        // The description is also the failure message, so a mismatch prints everything the screen
        // shows.
        assertTrue(AppHost.describe(list.get()), AppHost.describe(list.get()).contains("Episode 2: Al-Ikhlas\n  Dec 2\n  Downloaded · 0:42"));
        assertFalse(new File(app.getFilesDir(), "Podcast24069_cache.dat").exists());
        assertTrue(AppHost.service(AudioCacheService.class).isDownloaded(episode2));

        // Saved on leaving the list: audio_cache.dat now holds the merged item.
        list.pause().stop();
        // The save runs as queued work, so settle() must run before audio_cache.dat is read back.
        AppHost.settle();
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.openFileInput("audio_cache.dat"));
        assertTrue(saved.isDownloaded(episode2));
        assertEquals(copy.getPath(), saved.getFilePath(episode2));
    }

    private static File file(String path) throws Exception {
        final File file = new File(path);
        // Creates any missing parent directories first. Only the file's existence matters to the
        // tests, not its three bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }
}
