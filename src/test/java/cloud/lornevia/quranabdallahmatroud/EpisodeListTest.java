/*
 * Checks where the episode list comes from and the statuses the playlist manager reports. A saved
 * playlist file less than a day old is shown instead of the feed; an older one, or none, is
 * replaced by expanding the feed. Offline, the embedded playlist is shown and nothing is saved.
 * Refresh shows a spinner in place of the toolbar's refresh item until the expand ends, and a
 * failed expand keeps the list on screen. The manager's LOAD, SAVE and CANCEL actions each end
 * with exactly one broadcast whose STATUS extra names the outcome.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The episode list and the playlist manager's statuses the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    /**
     * Prefix of the manager's actions and broadcasts; "action." or "broadcast." plus a name
     * follows.
     */
    private static final String MANAGER = "cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.";
    private static final String EXTRA = "cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.";
    /**
     * The title the feed gives episode 3; the embedded playlist titles it EMBEDDED_TITLE.
     */
    private static final String FEED_TITLE = "Episode 3: An-Nas";
    private static final String EMBEDDED_TITLE = "Episode 3: Al-Falaq and An-Nas";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager's saved playlist, in the app's private files directory.
     */
    private final File saved = new File(app.getFilesDir(), "Podcast24069_playlist.json");

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void openingListsTheFeedThenTheSavedFileWithinADay() throws Exception {
        ActivityController<Podcast24069> screen = start();
        assertTrue(AppHost.describe(screen.get()), AppHost.describe(screen.get()).contains(FEED_TITLE));
        assertTrue(read().contains(FEED_TITLE));
        stop(screen);

        // A later start within a day shows the saved file, not the feed.
        write(read().replace(FEED_TITLE, "Episode 3: saved copy"));
        screen = start();
        String shown = AppHost.describe(screen.get());
        assertTrue(shown, shown.contains("Episode 3: saved copy"));
        assertFalse(shown, shown.contains(FEED_TITLE));
        stop(screen);

        // A saved file older than a day is expanded from the feed again.
        final long twoDaysAgo = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        // Rewrites only the first "timestamp" value, which needs exactly one space after the colon
        // as the saved file writes it.
        write(read().replaceFirst("\"timestamp\": \\d+", "\"timestamp\": " + twoDaysAgo));
        screen = start();
        shown = AppHost.describe(screen.get());
        assertTrue(shown, shown.contains(FEED_TITLE));
        assertFalse(shown, shown.contains("saved copy"));
    }

    @Test
    public void offlineShowsTheEmbeddedPlaylist() throws Exception {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports WIFI as disconnected, so the screen treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        final ActivityController<Podcast24069> screen = start();
        final String shown = AppHost.describe(screen.get());
        assertTrue(shown, shown.contains(EMBEDDED_TITLE));
        // Offline, the toolbar has no refresh item at all.
        assertNull(refreshItem(screen.get()));
        assertFalse(saved.exists());
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndAFailedFeedKeepsTheList() throws Exception {
        // A fresh saved copy of the embedded playlist is what the screen opens with.
        write(new String(app.getAssets().open("Podcast24069/podcast_playlist_645681_409637_24069").readAllBytes(),
                StandardCharsets.UTF_8).replace("\"timestamp\": 0", "\"timestamp\": " + System.currentTimeMillis()));
        final ActivityController<Podcast24069> screen = start();
        final Podcast24069 activity = screen.get();
        assertTrue(AppHost.describe(activity).contains(EMBEDDED_TITLE));

        final String proxyPort = System.getProperty("http.proxyPort");
        // The socket closes when the try block ends, leaving a port nothing listens on, so the
        // refresh cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            MenuItem refresh = refreshItem(activity);
            // The spinner replaces the item at once, before any queued work runs.
            activity.onOptionsItemSelected(refresh);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            AppHost.settle();
            // The item is looked up again after the expand, and its action view is gone.
            assertNull(refreshItem(activity).getActionView());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast24069_PlaylistManager.getStatus(activity));
            assertTrue(AppHost.describe(activity).contains(EMBEDDED_TITLE));
        } finally {
            // Restored even when an assertion fails, so the second refresh and later tests reach
            // the feed.
            System.setProperty("http.proxyPort", proxyPort);
        }

        MenuItem refresh = refreshItem(activity);
        // With the proxy back, the same refresh now succeeds.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        AppHost.settle();
        assertNull(refreshItem(activity).getActionView());
        final String shown = AppHost.describe(activity);
        assertTrue(shown, shown.contains(FEED_TITLE));
        assertFalse(shown, shown.contains(EMBEDDED_TITLE));
        // A successful refresh also rewrites the saved file.
        assertTrue(read().contains(FEED_TITLE));
    }

    @Test
    public void managerReportsNotFoundSaveErrorsAndCancels() throws Exception {
        final List<Intent> broadcasts = new ArrayList<>();
        // Only the manager's three outcome broadcasts are recorded.
        final IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // A first load finds no file.
        app.startService(managerIntent("LOAD"));
        AppHost.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast24069_PlaylistManager.getStatus(app));
        assertBroadcast(broadcasts, "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // Saving without a playlist.
        Podcast24069_PlaylistManager.setCurrentPlaylist(null);
        app.startService(managerIntent("SAVE"));
        AppHost.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Podcast24069_PlaylistManager.getStatus(app));
        assertBroadcast(broadcasts, "ERROR", "ERROR_SAVING");
        assertFalse(saved.exists());

        // A cancel drops a load that would have succeeded, and an expand.
        Podcast24069_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        app.startService(managerIntent("SAVE"));
        AppHost.settle();
        assertTrue(saved.exists());
        Podcast24069_PlaylistManager.setCurrentPlaylist(null);
        // Both intents are queued before settle(), so the cancel is in place before the load
        // finishes.
        app.startService(managerIntent("LOAD"));
        app.startService(managerIntent("CANCEL"));
        AppHost.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast24069_PlaylistManager.getStatus(app));
        assertBroadcast(broadcasts, "ERROR", "CANCELLED_LOADING");
        // The dropped load never set a current playlist.
        assertNull(Podcast24069_PlaylistManager.getCurrentPlaylist());
    }

    private static void assertBroadcast(List<Intent> broadcasts, String action, String status) {
        // Exactly one broadcast per action. Removing it leaves the list empty for the next check.
        assertEquals(1, broadcasts.size());
        final Intent intent = broadcasts.remove(0);
        assertEquals(MANAGER + "broadcast." + action, intent.getAction());
        // The status travels as the enum constant's name in a string extra.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private Intent managerIntent(String action) {
        // Explicit intent: the action names the work, the component names the manager, and
        // FILENAME names the playlist file.
        return new Intent(MANAGER + "action." + action, null, app, Podcast24069_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast24069_playlist.json");
    }

    private static ActivityController<Podcast24069> start() throws Exception {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActivityController<Podcast24069> screen = Robolectric.buildActivity(Podcast24069.class, launch).setup();
        AppHost.settle();
        return screen;
    }

    private static void stop(ActivityController<Podcast24069> screen) throws Exception {
        // Settling after destroy lets the screen's pending work finish before the next start.
        screen.pause().stop().destroy();
        AppHost.settle();
    }

    private static MenuItem refreshItem(Podcast24069 activity) {
        // Null when the toolbar has no refresh item, as when offline.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    }

    private void write(String json) throws Exception {
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
