/*
 * Runs the list, episode and preferences screens as a user would, starting from the launcher list
 * under Robolectric. Row taps, menu clicks and button presses are followed by AppHost.settle or
 * AppHost.advance so the service and timers catch up. tapRow stops the list and builds the episode
 * screen from the intent the list sent, keeping its controller in episode so a test can later
 * pause or restart it. The checks cover the text each screen shows and the intents its menus
 * start. They also cover the repeat mode and play mode stored in preferences, and how the episode
 * screen follows AudioService's state.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

/** What the screens do, run as the user runs them: from the launcher list through its rows and menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String EPISODE1 = "http://podcast.example.invalid/episodes/episode1.mp3";
    private static final String EPISODE3 = "http://podcast.example.invalid/episodes/episode3.mp3";

    /**
     * Launched in setUp for every test; tapRow pauses and stops it before building the episode
     * screen.
     */
    private ActivityController<Podcast24069> list;
    /**
     * Set only by tapRow; it is null in a test that never taps a row.
     */
    private ActivityController<Podcast24069_Episode> episode;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        list = Robolectric.buildActivity(Podcast24069.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppHost.settle();
    }

    /** A tap on a row opens the episode screen on it; its up arrow goes back to the list. */
    @Test
    public void tappingAnEpisodeOpensItsScreenWithAnUpArrowBack() throws Exception {
        assertFalse("the list is the top level", homeAsUp(list.get()));

        final Podcast24069_Episode screen = tapRow(1);

        // TRACK_INDEX is 0-based, so row 1 is episode 2, shown as "2 of 3".
        assertEquals(1, screen.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: Al-Ikhlas", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        // The date text is relative to now, so the expected value is computed the same way at
        // assert time instead of being fixed.
        assertEquals(relativeDate("2026-12-02T10:00:00Z"), text(screen, R.id.date_text));
        assertEquals("The surah of sincerity.", text(screen, R.id.description_text));
        assertEquals("0:42", text(screen, R.id.time_total));
        assertTrue(homeAsUp(screen));

        // The up arrow starts the list screen and finishes the episode screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Podcast24069.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
    }

    /** The episode's cache status and saved progress. */
    @Test
    public void episodeScreenShowsTheEpisodeWithItsCacheStatusAndSavedProgress() throws Exception {
        // The progress and status are stored before the screen opens, so the screen must read them
        // when it is built: 50000 ms is shown as "0:50".
        AppHost.service(AudioCacheService.class).setProgressAndStatus(EPISODE3, 50000, CacheItem.CacheStatus.PAUSED);

        final Podcast24069_Episode screen = tapRow(2);

        assertEquals("Episode 3: An-Nas", text(screen, R.id.title_text));
        assertEquals("1:10", text(screen, R.id.time_total));
        assertEquals("Paused", text(screen, R.id.status_text));
        assertEquals("0:50", text(screen, R.id.time_current));
        assertEquals(50000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    /** The list's toolbar title and options menu: current track, stop, preferences, repeat modes. */
    @Test
    public void listMenuGoesToTheCurrentTrackStopsOpensPreferencesAndSetsRepeat() throws Exception {
        final Podcast24069 screen = list.get();
        assertEquals(screen.getString(R.string.Podcast24069_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());

        // With nothing playing, the item starts no activity and shows a toast instead.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNull("nothing plays yet", nextStarted(screen));
        assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        final AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        final Intent current = nextStarted(screen);
        assertEquals(Podcast24069_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(service.currentTrackIndex, current.getIntExtra("TRACK_INDEX", -1));

        // Each menu item sets its mode directly, unlike the list's repeat indicator, which cycles
        // through the modes. Each choice is also stored under REPEAT_MODE.
        final int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        final String[] modes = {"ALL_TRACKS", "ONE_TRACK", "OFF"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(modes[i], service.getPlaylist().repeatMode.name());
            assertEquals(modes[i], screen.getSharedPreferences("cloud.lornevia.quranabdallahmatroud.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }

        stopsAndOpensPreferences(screen, service);
    }

    /** The episode screen's menu: current track, rewind, stop, preferences; no download items. */
    @Test
    public void episodeMenuGoesToTheCurrentTrackRewindsStopsAndOpensPreferences() throws Exception {
        list.get().findViewById(R.id.play).performClick();
        AppHost.settle();
        final Podcast24069_Episode screen = tapRow(1);
        final AudioService service = AppHost.service(AudioService.class);
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);

        // The episode screen's menu lives on its toolbar; the download items stay hidden there.
        final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1: Al-Fatiha", text(screen, R.id.title_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));

        AppHost.advance(5000);
        // Five seconds of playback must have saved at least four seconds of progress to the cache.
        assertTrue(cache.getProgress(EPISODE1) >= 4000);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        AppHost.settle();
        assertEquals(0, service.getPosition());
        // Rewind resets the saved progress as well as the player's position.
        assertEquals(0, cache.getProgress(EPISODE1));
        assertEquals("0:00", text(screen, R.id.time_current));

        stopsAndOpensPreferences(screen, service);
    }

    /** The episode screen follows the service's track changes; pause swaps the buttons and blinks the time. */
    @Test
    public void episodeScreenFollowsTheServiceAndBlinksWhilePaused() throws Exception {
        final Podcast24069_Episode screen = tapRow(0);
        final AudioService service = AppHost.service(AudioService.class);
        final View play = screen.findViewById(R.id.play);
        final View pause = screen.findViewById(R.id.pause);
        final View time = screen.findViewById(R.id.time_current);

        play.performClick();
        AppHost.settle();
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        // The next action goes straight to the service, so the screen only learns of the new track
        // from the service.
        screen.startService(new Intent(service.getNextAction(), null, screen, AudioService.class));
        AppHost.settle();
        assertEquals("Episode 2: Al-Ikhlas", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));

        screen.startService(new Intent(service.getNextAction(), null, screen, AudioService.class));
        AppHost.settle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // At the third track under ALL_TRACKS, a seek to one second before the end and two seconds
        // of advance carry playback into episode 1.
        service.seekTo(AppHost.EPISODE_MILLIS - 1000);
        AppHost.advance(2000);
        assertEquals("the end of the last track wraps round", "Episode 1: Al-Fatiha", text(screen, R.id.title_text));
        assertEquals(View.VISIBLE, pause.getVisibility());

        pause.performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // While paused, four samples 500 ms apart show the time both visible and hidden.
        assertEquals(2, visibilitiesOver(time, 2000).size());

        play.performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, pause.getVisibility());
        final Set<Integer> playing = visibilitiesOver(time, 2000);
        // While playing, every sample shows the time visible.
        assertEquals(1, playing.size());
        assertTrue(playing.contains(View.VISIBLE));
    }

    /** The preferences screen shows and stores the play mode, and the episode screen then downloads. */
    @Test
    public void preferencesChangeThePlayModeTheEpisodeScreenPlaysBy() throws Exception {
        final Podcast24069_Episode screen = tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.preferences);
        final Intent open = nextStarted(screen);
        episode.pause().stop();
        final ActivityController<PodcastPreferences> preferences =
                Robolectric.buildActivity(PodcastPreferences.class, open).setup();
        AppHost.settle();
        final PodcastPreferences prefs = preferences.get();

        assertEquals("Preferences", ((Toolbar) prefs.findViewById(R.id.toolbar)).getTitle());
        assertTrue(homeAsUp(prefs));
        final ListView rows = prefs.findViewById(android.R.id.list);
        assertEquals("Play episodes", rowText(rows, android.R.id.text1));
        assertEquals("Stream", rowText(rows, android.R.id.text2));

        // Tapping the first row opens the choice dialog with its entries in this order.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stream", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("Download, then play", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        AppHost.settle();
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(prefs)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download, then play", rowText(rows, android.R.id.text2));

        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
        preferences.pause().stop().destroy();
        episode.restart().resume();
        AppHost.settle();

        screen.findViewById(R.id.play).performClick();
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Right after the tap and before settle, the episode is only queued; the settle then
        // completes the download.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EPISODE1));
        AppHost.settle();
        assertTrue(cache.isDownloaded(EPISODE1));
    }

    /** Taps the row; the episode screen is built from the intent the list started. */
    private Podcast24069_Episode tapRow(final int position) throws Exception {
        // The rows are the children of the recycler's first child, taken here by child position.
        final ViewGroup rows = (ViewGroup) ((ViewGroup) list.get().findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(position).performClick();
        final Intent open = nextStarted(list.get());
        assertEquals(Podcast24069_Episode.class.getName(), open.getComponent().getClassName());
        // The list is paused and stopped as when the episode screen covers it.
        list.pause().stop();
        episode = Robolectric.buildActivity(Podcast24069_Episode.class, open).setup();
        AppHost.settle();
        return episode.get();
    }

    private static Intent nextStarted(final Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String started(final Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(final ListView rows, final int id) {
        return ((TextView) rows.getChildAt(0).findViewById(id)).getText().toString();
    }

    private static boolean homeAsUp(final Activity activity) {
        return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static String relativeDate(final String instant) {
        return DateUtils.getRelativeTimeSpanString(Instant.parse(instant).toEpochMilli(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }

    private static Set<Integer> visibilitiesOver(final View view, final long millis) throws Exception {
        final Set<Integer> seen = new HashSet<>();
        // Samples the view's visibility after each 500 ms step, so 2000 ms gives four samples.
        for (long t = 0; t < millis; t += 500) {
            AppHost.advance(500);
            seen.add(view.getVisibility());
        }
        return seen;
    }

    /** The menus' "stop" stops the service and "preferences" opens PodcastPreferences. */
    private static void stopsAndOpensPreferences(final Activity screen, final AudioService service) throws Exception {
        // Stop must leave the service Stopped before preferences is opened from the same menu.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen));
    }
}
