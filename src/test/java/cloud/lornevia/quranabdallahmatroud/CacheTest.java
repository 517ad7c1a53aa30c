/*
 * Drives the audio cache through the real list and episode screens. A loopback HttpServer can take
 * the place of the feed host, and a CountDownLatch holds the episode's bytes, so a download stays
 * in DOWNLOADING long enough to be cancelled. While a download is held, its start and cancel
 * intents are handed to FileDownloader.onStartCommand directly, because settle() would block on
 * the held worker. Local broadcast receivers record what the screens show as each downloader event
 * arrives. The tests check the file, the item's status and kept flag, the saved audio_cache.dat,
 * and the text on the screens.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.*;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;

/** The audio cache through the screens: download on play with progress, cancel, delete, errors, the saved cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EPISODE1 = "http://podcast.example.invalid/episodes/episode1.mp3";
    /**
     * The bytes the feed host serves for episode 1; a finished download must match them byte for
     * byte.
     */
    private static final File EPISODE1_FILE = new File("stubs/feedhost/site/episodes/episode1.mp3");
    /**
     * Prefix of the downloader's broadcast actions; record() strips it to show a short name such
     * as PROGRESS.
     */
    private static final String DOWNLOADER = "cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.";

    private Application app;
    private HttpServer host;
    /**
     * The proxy port in effect before holdingHost() replaced it; tearDown() puts it back.
     */
    private String feedPort;
    /**
     * Volatile because the server thread awaits it while the test thread replaces it in
     * startHeldDownload().
     */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // Makes play download the episode. commit() finishes the write before the screens are
        // opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    @After
    public void tearDown() {
        // Set only when holdingHost() ran; stop(0) closes the server without waiting for exchanges
        // to finish.
        if (host != null) {
            System.setProperty("http.proxyPort", feedPort);
            host.stop(0);
        }
    }

    @Test
    public void playDownloadsWithProgressThenPlaysTheCachedCopyAfterARestart() throws Exception {
        ActivityController<Podcast24069> list = openList();
        ActivityController<Podcast24069_Episode> episode = openEpisode(list.get(), 0);
        final Podcast24069_Episode screen = episode.get();
        // Each entry is the short action name, the status text at that moment and " [bar]" if the
        // progress bar is visible, for example "PROGRESS: Downloading 0 B of … [bar]".
        final List<String> seen = record(intent -> intent.getAction().replace(DOWNLOADER, "") + ": " + status(screen)
                        + (screen.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE ? " [bar]" : ""),
                DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED");
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();

        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        final File file = new File(cache.getFilePath(EPISODE1));
        // The downloaded file sits directly in the cache service's cache directory.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(EPISODE1_FILE.toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE1));
        assertTrue(cache.getItem(EPISODE1).keep);
        // The first progress text expected: zero bytes of the episode's full length.
        final String progress = app.getString(R.string.downloading_x_of_y_bytesize,
                Formatter.formatShortFileSize(app, 0), Formatter.formatShortFileSize(app, EPISODE1_FILE.length()));
        // The first event must be DOWNLOADING, some PROGRESS must show the expected text with the
        // bar, and the last must be DOWNLOADED.
        assertTrue(seen.toString(), seen.get(0).startsWith("DOWNLOADING") && seen.contains("PROGRESS: " + progress + " [bar]")
                && seen.get(seen.size() - 1).startsWith("DOWNLOADED"));
        assertEquals("Downloaded", status(screen));
        // The cache was saved once the download finished, before any screen stopped.
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());

        // A restart: screens and cache service end; the new process reads audio_cache.dat back.
        episode.pause().stop().destroy();
        list.pause().stop().destroy();
        // The cache service is ended by hand, because destroying the screens does not stop it.
        AppHost.service(AudioCacheService.class).onDestroy();
        AppHost.settle();
        // A second setUp() stands in for the new process; only files on disk carry over.
        AppHost.setUp();
        final List<DataSource> played = new ArrayList<>();
        // Records every data source the player opens and reports a fixed length, so the test can
        // see which file was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.EPISODE_MILLIS, 0);
        });
        list = openList();
        assertTrue(AppHost.describe(list.get()).contains("Episode 1: Al-Fatiha\n  Dec 1\n  Downloaded"));
        openEpisode(list.get(), 0).get().findViewById(R.id.play).performClick();
        AppHost.settle();
        // Exactly one source was opened: the cached file's path, not the remote URI.
        assertEquals(List.of(DataSource.toDataSource(file.getPath())), played);
        assertTrue(AppHost.service(AudioService.class).isPlayingLocalFile());
    }

    @Test
    public void cancelFromTheEpisodeControlsAndFromTheListRowEndsTheDownloadAsCancelled() throws Exception {
        final Podcast24069 list = openList().get();
        final Podcast24069_Episode screen = openEpisode(list, 0).get();
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Status 200 with all but the first 100 bytes held back until the latch is released.
        holdingHost(200);

        // The play button's context menu, "Cancel download" (13), while the episode downloads.
        screen.findViewById(R.id.play).performClick();
        // The play click only queued the downloader's start; this delivers it and waits until the
        // item reports DOWNLOADING.
        startHeldDownload(EPISODE1);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(EPISODE1));
        // The cancel is queued for the downloader while its worker still waits for the held bytes.
        choose(screen.findViewById(R.id.play), 13);
        releaseHeldDownload();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EPISODE1));
        assertEquals("Cancelled", status(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        // Neither the finished file nor its .tmp partial file exists after the cancel.
        assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
        assertFalse(new File(cache.getFilePath(EPISODE1) + ".tmp").exists());

        // Long-press the row while it downloads, "Cancel download" (group 13).
        screen.findViewById(R.id.play).performClick();
        startHeldDownload(EPISODE1);
        // The same cancel, chosen this time from the list row's context menu.
        choose(row(list, 0), 13);
        releaseHeldDownload();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EPISODE1));
        assertTrue(AppHost.describe(list).contains("Episode 1: Al-Fatiha\n  Dec 1\n  Cancelled"));
        assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
    }

    @Test
    public void deleteFromTheEpisodeControlsAndFromTheListRowRemovesTheFile() throws Exception {
        final Podcast24069 list = openList().get();
        final ActivityController<Podcast24069_Episode> episode = openEpisode(list, 0);
        final Podcast24069_Episode screen = episode.get();
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Records the URI carried by each cache DELETED broadcast.
        final List<String> deleted = record(intent -> intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI"),
                "cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DELETED");

        // "Delete download" (19) on the controls; "Deleted" for 4.5 s, then the cache status (READY: none).
        screen.findViewById(R.id.play).performClick();
        // No holding server here, so the download runs to completion during settle().
        AppHost.settle();
        final File file = new File(cache.getFilePath(EPISODE1));
        assertTrue(file.exists());
        choose(screen.findViewById(R.id.play), 19);
        AppHost.settle();
        assertFalse(file.exists());
        // After a delete the item goes back to READY, the status used when nothing is downloaded.
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE1));
        assertEquals(app.getString(R.string.status_deleted), status(screen));
        // The clock is advanced in two steps to pin the 4.5 s boundary: at 4000 ms the text is
        // still shown, at 4500 ms it is gone.
        AppHost.advance(4000);
        assertEquals(app.getString(R.string.status_deleted), status(screen));
        AppHost.advance(500);
        assertEquals("", status(screen));

        // Download again, back to the list; the row offers "Delete download" (group 19), the list toasts.
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        // The episode screen is paused and stopped, so the row's delete runs with only the list in
        // front.
        episode.pause().stop();
        // Baseline toast count, so exactly one new toast can be checked.
        final int toasts = ShadowToast.shownToastCount();
        choose(row(list, 0), 19);
        AppHost.settle();
        assertFalse(file.exists());
        // One DELETED broadcast per delete, both for episode 1.
        assertEquals(List.of(EPISODE1, EPISODE1), deleted);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnTheEpisodeScreen() throws Exception {
        final Podcast24069_Episode screen = openEpisode(openList().get(), 0).get();
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Offline the download can't start: the screen says so and no download notification stays up.
        final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network state can be restored once the offline check is done.
        final NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertEquals(app.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
        // A download that never started leaves no foreground notification from the cache service.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(network).setActiveNetworkInfo(online);

        // The latch still has count zero here, so the whole 404 body is sent without a stall.
        holdingHost(404);
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(EPISODE1));
        // The status text wraps the HTTP error string, which is built from the code and its reason
        // phrase.
        assertEquals(app.getString(R.string.error_message, app.getString(R.string.download_error_http, 404, "Not Found")),
                status(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
    }

    //#region helpers
    private static ActivityController<Podcast24069> openList() throws Exception {
        final ActivityController<Podcast24069> list = Robolectric.buildActivity(Podcast24069.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppHost.settle();
        return list;
    }

    private static View row(Podcast24069 list, int index) {
        // The rows are the children of the recycler's first child, not of the recycler itself.
        return ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    /** Taps the row and starts the episode screen the list asked for. */
    private static ActivityController<Podcast24069_Episode> openEpisode(Podcast24069 list, int index) throws Exception {
        // The click only asks for the episode screen; Robolectric does not launch it, so it is
        // built from the recorded intent.
        row(list, index).performClick();
        AppHost.settle();
        final ActivityController<Podcast24069_Episode> episode = Robolectric.buildActivity(Podcast24069_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        AppHost.settle();
        return episode;
    }

    private static String status(Podcast24069_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    /** Long-presses the view and picks the context menu entry with that id or group. */
    private static void choose(View view, int id) {
        // The long click must be handled, or no context menu was registered for the view.
        assertTrue(view.performLongClick());
        // Robolectric shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems.
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            final MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            // A match on either item id or group id, since the row's entries are matched by group.
            if ((item.getItemId() == id) || (item.getGroupId() == id)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Failing here names the missing id instead of leaving a later assertion to fail without a
        // clue.
        throw new AssertionError("no context menu entry " + id);
    }

    /** What each broadcast shows as it arrives, after the screens' receivers. */
    private List<String> record(Function<Intent, String> what, String... actions) {
        final List<String> heard = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // Registered after the screens' receivers, so each entry sees the screen already updated
        // for that broadcast.
        Arrays.stream(actions).forEach(filter::addAction);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(what.apply(intent));
            }
        }, filter);
        return heard;
    }

    /** Sends the feed host's requests to a server answering the code with the episode, all but 100 bytes held. */
    private void holdingHost(int code) throws Exception {
        // Read once, so every request gets the same full episode body.
        final byte[] body = Files.readAllBytes(EPISODE1_FILE.toPath());
        // A latch of zero lets await() return at once, so requests are not held until
        // startHeldDownload() replaces it.
        hold = new CountDownLatch(0);
        // Port 0 picks a free port and backlog 0 uses the system default; binding to loopback
        // keeps the server local.
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length, so the client waits for the rest of the body instead of
            // treating 100 bytes as complete.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 100 bytes go out and are flushed before the wait, so the download has
                // begun when it is held.
                out.write(body, 0, 100);
                out.flush();
                // After ten seconds the rest is sent even if the latch was never released, so a
                // stuck test still ends.
                hold.await(10, TimeUnit.SECONDS);
                out.write(body, 100, body.length - 100);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        host.start();
        // Saved before the property is changed, so tearDown() can restore it.
        feedPort = System.getProperty("http.proxyPort");
        // Points the HTTP proxy port at this server, so the app's plain-HTTP requests reach it.
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
    }

    /** Hands the queued start to the downloader (settle() would wait for its held worker) until it downloads. */
    private void startHeldDownload(String uri) throws Exception {
        // The latch is raised before the start is delivered, so the worker blocks after the first
        // 100 bytes.
        hold = new CountDownLatch(1);
        deliverToDownloader();
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Polls at most 500 times, 10 ms apart (about five seconds). If DOWNLOADING never appears,
        // the caller's own assertions catch it.
        for (int i = 0; (i < 500) && (cache.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING); i++) {
            Thread.sleep(10);
            // Status updates are posted to the main looper, so it is idled on each pass of the
            // loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Hands the queued CANCEL to the downloader, releases the bytes, settles. Twice: settle() can end just after the
     * downloader's destroy ran the main looper (ServiceController does), leaving the saver CANCELLED started.
     */
    private void releaseHeldDownload() throws Exception {
        deliverToDownloader();
        hold.countDown();
        AppHost.settle();
        AppHost.settle();
    }

    private void deliverToDownloader() {
        // The next service the app asked to start must be the downloader; any other intent means
        // the wrong work was queued.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        // Called directly, with flags and start id 0, because settle() would wait on the worker
        // the latch holds.
        AppHost.service(FileDownloader.class).onStartCommand(intent, 0, 0);
    }
    //#endregion
}
